// Stand-in for the androidx data binding runtime, which is not served here: the members that
// BaseActivity and the three bindings call.
package androidx.databinding

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

abstract class ViewDataBinding(val root: View) {
    abstract fun setVariable(variableId: Int, value: Any?): Boolean

    protected fun <T> bind(field: ObservableField<T>, update: (T?) -> Unit) {
        // Updates the view at once and on every change; the real runtime defers rebinding to a
        // later frame.
        update(field.get())
        field.addOnPropertyChangedCallback(update)
    }

    protected fun bindText(field: ObservableField<String>, view: TextView) = bind(field) { view.text = it }

    /** Two ways: the field into the EditText, and what is typed back into the field. */
    protected fun bindTwoWay(field: ObservableField<String>, view: EditText) {
        bind(field) { if ((it ?: "") != view.text.toString()) view.setText(it) }
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = field.set(s.toString())
        })
    }
}
