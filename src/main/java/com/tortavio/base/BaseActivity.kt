/*
 * Base screen that inflates a data-bound layout and puts the subclass's view model into it. It
 * also sets a toolbar whose title is a separate text view, sends the up arrow to back, and builds
 * the Retrofit client for APIService.
 */
package com.tortavio.base

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.tortavio.R
import com.tortavio.data.api.APIService
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * BaseActivity binds the screen's layout and hands its view model to the binding.
 */
abstract class BaseActivity<B : ViewDataBinding, V> : AppCompatActivity() {

    abstract fun getViewModel(): V

    abstract fun getLayout(): Int

    abstract fun getBindingVariable(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs during onCreate, so all three abstract values must be ready by then, and the
        // variable id must be one that the layout declares.
        DataBindingUtil.setContentView<B>(this, getLayout()).setVariable(getBindingVariable(), getViewModel())
    }

    fun setToolbar(toolbar: Toolbar, title: TextView, toolbarTitle: String, isBackEnabled: Boolean) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(isBackEnabled)
        title.text = toolbarTitle
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * A fresh client is built on each call; Retrofit resolves the service paths against base_url,
     * which must end in a slash.
     */
    fun getAPIService(): APIService? = Retrofit.Builder()
        .baseUrl(getString(R.string.base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build().create(APIService::class.java)
}
