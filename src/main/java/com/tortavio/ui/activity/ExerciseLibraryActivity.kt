/*
 * Shows a paged list of exercises fetched from the API with the stored user token, lets the user
 * narrow it with a filter dialog or a debounced search, and opens an exercise's overview when a
 * row is tapped. onPostCreate builds the RecyclerView, which requests page 1, and also fetches the
 * filter options. A scroll listener then appends a footer row and asks for the next page while
 * total exceeds pageNumber. The fields loading, pageNumber and total form the shared paging state:
 * getAllExercise advances it and onPageFailed rolls it back. Opening the search snapshots the list
 * and paging state, and closing it either restores that snapshot or, when filters are selected,
 * reloads page 1. Every request is added to one CompositeDisposable, which is disposed in
 * onDestroy.
 */
package com.tortavio.ui.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tortavio.R
import com.tortavio.base.BaseActivity
import com.tortavio.data.api.APIService
import com.tortavio.data.api.model.ExerciseLibraryResponseModel
import com.tortavio.data.api.model.FilterRequestModel
import com.tortavio.data.api.model.FilterResponseModel
import com.tortavio.data.api.model.WorkoutListRequestModel
import com.tortavio.databinding.ActivityExerciseListBinding
import com.tortavio.ui.adapter.ExerciseLibraryListAdapter
import com.tortavio.ui.fragment.FilterDialogFragment
import com.tortavio.ui.interfaces.OnAdapterItemClickListener
import com.tortavio.ui.interfaces.OnFilterApplyInterface
import com.tortavio.ui.viewmodel.ExerciseListViewModel
import com.tortavio.util.FitcomPrefManager
import com.tortavio.util.extensions.clickWithDebounce
import com.tortavio.util.extensions.enableUITouch
import com.tortavio.util.extensions.isInternetOn
import com.tortavio.util.extensions.showSnackBar
import com.tortavio.util.extensions.showThrowableSnack
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.TimeUnit

class ExerciseLibraryActivity :
    BaseActivity<ActivityExerciseListBinding, ExerciseListViewModel>(),
    OnFilterApplyInterface {
    /**
     * When true, onCreateOptionsMenu wires the server-side debounced search and the snapshot and
     * restore listeners; otherwise typing only filters the adapter locally. onPostCreate sets it
     * to true.
     */
    private var isFromFitness = false
    /**
     * Set when the search opens and cleared in onSearchViewClose.
     */
    private var isSearchViewExpanded = false
    private lateinit var exerciseListViewModel: ExerciseListViewModel
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Nullable, so each request runs inside apiService?.run and is skipped without any message
     * while it is null.
     */
    private var apiService: APIService? = null
    var loading = false
    /**
     * The last page requested, counted from 1. The scroll listener increments it before the
     * request, and onPageFailed decrements it when that request does not succeed.
     */
    private var pageNumber = 1
    /**
     * Holds the totalCount of the latest response and is compared with pageNumber. Starting at 1
     * means no further page is requested until a first response arrives.
     */
    var total = 1
    /**
     * A separate copy rather than the same list, so clearing exerciseList in onSearchViewClose
     * does not empty the snapshot it restores from.
     */
    private lateinit var oldExerciseList: ArrayList<ExerciseLibraryResponseModel>
    private lateinit var onExerciseLibraryAdapterItemClickListener: OnAdapterItemClickListener
    /**
     * The list the adapter is built on. Paging and filtering change it in place and notify the
     * adapter, while search results replace it together with a new adapter.
     */
    lateinit var exerciseList: ArrayList<ExerciseLibraryResponseModel>
    // Empty until the filters arrive, so the filter dialog still opens when they could not be
    // fetched.
    var exerciseFilterList = ArrayList<FilterResponseModel>()
    /**
     * Null until the filter dialog applies a selection. It is sent with every page and search
     * request, and a non-null value makes closing the search reload from page 1.
     */
    private var selectedFilterList: ArrayList<FilterRequestModel>? = null
    private var selectedPosition = 0
    // The paging state when the search opened, restored with the list when it closes.
    private var oldPageNumber = 1
    private var oldTotal = 1
    private val compositeDisposable = CompositeDisposable()
    /**
     * Assigned in onCreateOptionsMenu. getAllExercise checks isInitialized first, so page requests
     * made before the menu exists send an empty query.
     */
    lateinit var mSearchView: SearchView
    /**
     * Copied from the stored user data by getFilters and getAllExercise. The search stream makes
     * no request until it has been set.
     */
    lateinit var tokenId: String
    lateinit var exerciseLibraryListAdapter: ExerciseLibraryListAdapter
    override fun getBindingVariable() = 17

    override fun getLayout() = R.layout.activity_exercise_list

    /**
     * Builds a new view model holding only a weak reference to this activity and keeps it in the
     * field that openExerciseOverView uses.
     */
    override fun getViewModel(): ExerciseListViewModel {
        exerciseListViewModel = ExerciseListViewModel(WeakReference(this))
        return exerciseListViewModel
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Must be assigned before setRecyclerview, because that call starts the first page request
        // through apiService.
        apiService = getAPIService()
        // The toolbar is configured only when the starting intent carries a title.
        intent.getStringExtra("BUNDLE_TITLE")?.let {
            setToolbar(
                findViewById<Toolbar>(R.id.toolbar),
                findViewById<TextView>(R.id.tv_toolbar_title),
                it, true
            )
        }

        // Created before setRecyclerview, because the adapter receives this listener when it is
        // built.
        onExerciseLibraryAdapterItemClickListener = object : OnAdapterItemClickListener {
            override fun onAdapterItemClickListener(position: Int) {
                selectedPosition = position
                openExerciseOverView(position)
            }
        }
        isFromFitness = true
        // Starts with an empty list; setRecyclerview requests page 1 with the progress bar shown.
        setRecyclerview(ArrayList())
        getFilters()

        // Each tap builds a new dialog from the current filter options, which may still be empty,
        // and the current selection, and passes it this activity as its OnFilterApplyInterface.
        findViewById<FloatingActionButton>(R.id.fab_filter).clickWithDebounce {
            val filterDialogFragment =
                FilterDialogFragment(this)
            val bundle = Bundle()
            bundle.putParcelableArrayList("BUNDLE_FILTER_LIST", exerciseFilterList)
            bundle.putParcelableArrayList("BUNDLE_SELECTED_FILTER_LIST", selectedFilterList)
            filterDialogFragment.arguments = bundle
            filterDialogFragment.show(supportFragmentManager, "")
        }
    }

    /**
     * Fetches the filter options once. When offline it only shows a snackbar. When there are no
     * preferences or no user data it does nothing. A true status with a null body shows the server
     * message, and a false status is ignored.
     */
    private fun getFilters() {
        if (!isInternetOn(this)) {
            showSnackBar(
                this,
                getString(R.string.network_error)
            )
        } else {
            val fitcomPrefManager = FitcomPrefManager.getInstance(this@ExerciseLibraryActivity)
            if (fitcomPrefManager != null) {
                fitcomPrefManager.userData?.let { userData ->
                    tokenId = userData.tokenId
                    apiService?.run {
                        compositeDisposable.add(this.getFilters(
                            "Basic ${userData.tokenId}", 3
                        )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                if (it.status) {
                                    it.response?.let {
                                        this@ExerciseLibraryActivity.exerciseFilterList = it
                                    }?:showSnackBar(
                                        this@ExerciseLibraryActivity,
                                        it.message
                                    )

                                }

                            }, {
                                showThrowableSnack(
                                    this@ExerciseLibraryActivity, it
                                )
                            }))
                    }
                }
            }
        }

    }

    /**
     * The position indexes exerciseList, the list the current adapter was built on.
     */
    private fun openExerciseOverView(position: Int) {
        exerciseListViewModel.openExerciseOverView(exerciseList[position])
    }

    /**
     * Replaces exerciseList, binds a new adapter and layout manager, requests page 1, and adds a
     * paging scroll listener. Each call adds one more listener to the RecyclerView.
     */
    private fun setRecyclerview(arrayList: ArrayList<ExerciseLibraryResponseModel>) {
        exerciseList = arrayList
        exerciseLibraryListAdapter =
            ExerciseLibraryListAdapter(exerciseList, onExerciseLibraryAdapterItemClickListener)
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_exercise).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rv_exercise).adapter = exerciseLibraryListAdapter
        // Called before the listener is attached. Until this page arrives, total stays at 1 and
        // the list is empty, so the listener cannot request page 2.
        getAllExercise(1, true)
        findViewById<RecyclerView>(R.id.rv_exercise).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {

            // Loads the next page with a footer item once the last item is fully visible
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Skips paging while the list is empty, for example right after onFilterApply
                // clears it or while a short search query has cleared it.
                if (exerciseList.isNotEmpty()) {
                    val itemCount = linearLayoutManager.itemCount
                    val lastCompletelyVisibleItemPosition =
                        linearLayoutManager.findLastCompletelyVisibleItemPosition()
                    // This flag stops further page requests while one is in flight. A loaded
                    // page clears it, and so does a failed one (see onPageFailed).
                    if (!loading) {
                        // Fires only when the last row is fully on screen (e.g. 20 items, last
                        // completely visible position 19, so 20 <= 19 + 1) and more pages remain.
                        if (itemCount <= lastCompletelyVisibleItemPosition + 1 && total > pageNumber) {
                            // Set before the footer is added and the view scrolled, so scroll
                            // events raised by those steps do not start a second request.
                            loading = true
                            // A placeholder row flagged isFooter. getAllExercise removes it when
                            // the page arrives, and onPageFailed removes it when the page fails.
                            val exerciseLibraryResponseModel = ExerciseLibraryResponseModel()
                            exerciseLibraryResponseModel.isFooter = true
                            if (exerciseList.isNotEmpty()) {

                                exerciseList.add(exerciseLibraryResponseModel)
                                exerciseLibraryListAdapter.notifyDataSetChanged()
                                // Scrolls to the footer so it shows while the next page loads.
                                findViewById<RecyclerView>(R.id.rv_exercise).scrollToPosition(
                                    exerciseList.size - 1
                                )
                            }
                            // The response carries no page number, so this field is the only
                            // record of which page is loading, and onPageFailed undoes this
                            // increment.
                            pageNumber++
                            getAllExercise(pageNumber, false)
                        }
                    }
                }
            }

        })
    }

    /**
     * Resets paging and clears the list before reloading page 1 with the new filters. For example,
     * after 3 of 5 pages, pageNumber and total both become 1, so no page 2 is requested until the
     * new response sets total.
     */
    override fun onFilterApply(filterRequestList: ArrayList<FilterRequestModel>) {
        selectedFilterList = filterRequestList
        pageNumber = 1
        total = 1
        exerciseList.clear()
        exerciseLibraryListAdapter.notifyDataSetChanged()
        getAllExercise(pageNumber, true)
    }

    /**
     * The pageNumber parameter shadows the field and is only sent in the request. On success it
     * strips a trailing footer, clears loading, appends the page and toggles the no-data view.
     * Being offline or any failure routes to onPageFailed.
     */
    private fun getAllExercise(pageNumber: Int, showProgress: Boolean) {
        if (!isInternetOn(this@ExerciseLibraryActivity)) {
            showSnackBar(this, getString(R.string.network_error))
            onPageFailed()
        } else {
            val fitcomPrefManager = FitcomPrefManager.getInstance(this@ExerciseLibraryActivity)
            if (fitcomPrefManager != null) {
                val userData = fitcomPrefManager.userData
                if (userData != null) {
                    tokenId = userData.tokenId
                    apiService?.run {
                        // The progress bar is shown only for first-page and reset loads; later
                        // pages rely on the footer row instead.
                        if (showProgress) findViewById<View>(R.id.progressBar).visibility =
                            View.VISIBLE
                        enableUITouch(this@ExerciseLibraryActivity)
                        compositeDisposable.add(this.getAllExercise(
                            "Basic ${userData.tokenId}",
                            WorkoutListRequestModel(
                                if (this@ExerciseLibraryActivity::mSearchView.isInitialized) {
                                    mSearchView.query.toString()
                                } else ""
                                , selectedFilterList,
                                pageNumber
                            )
                        )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ exerciseModelListCommonResponseModel ->
                                findViewById<View>(R.id.view_error).visibility = View.GONE
                                if (showProgress) {
                                    findViewById<View>(R.id.progressBar).visibility = View.GONE
                                }
                                enableUITouch(this@ExerciseLibraryActivity)
                                if (exerciseModelListCommonResponseModel.status) {
                                    exerciseModelListCommonResponseModel.response?.let {
                                        // A later page overwrites total too, so the scroll
                                        // listener always compares against the newest count.
                                        total = it.totalCount
                                        if (exerciseList.isNotEmpty()) {
                                            // Removes the footer added by the scroll listener
                                            // before the new items are appended; first-page loads
                                            // have no footer to remove.
                                            if (exerciseList[exerciseList.size - 1].isFooter) {
                                                exerciseList.removeAt(exerciseList.size - 1)
                                            }
                                        }
                                        // Cleared here, so the onPageFailed call that follows a
                                        // successful page does nothing.
                                        loading = false
                                        exerciseList.addAll(it.exercises)
                                        exerciseLibraryListAdapter.notifyDataSetChanged()
                                        // The no-data view reflects the whole list after
                                        // appending, not just this page.
                                        if (exerciseList.isEmpty()) {
                                            findViewById<View>(R.id.view_no_data).visibility =
                                                View.VISIBLE
                                        } else {
                                            findViewById<View>(R.id.view_no_data).visibility =
                                                View.GONE
                                        }
                                    } ?: showSnackBar(
                                        this@ExerciseLibraryActivity,
                                        exerciseModelListCommonResponseModel.message
                                    )
                                }
                                // A failed status or a missing body leaves a page loading.
                                onPageFailed()
                            }, {
                                if (showProgress) {
                                    findViewById<View>(R.id.progressBar).visibility = View.GONE
                                }
                                // The error view stays visible until a later successful response
                                // hides it.
                                findViewById<View>(R.id.view_error).visibility = View.VISIBLE
                                enableUITouch(this@ExerciseLibraryActivity)
                                // Rolls back a scroll-triggered page before the error is shown.
                                onPageFailed()
                                showThrowableSnack(
                                    this@ExerciseLibraryActivity,
                                    it
                                )
                            }))
                    }

                }
            }
        }

    }

    /**
     * When a page request fails, drops its footer row and steps the page number back, so that
     * scrolling to the end asks for the page again. Does nothing when no page is loading.
     */
    private fun onPageFailed() {
        // Example: if page 3 fails, pageNumber goes from 3 to 2 and the footer is dropped, so the
        // next scroll to the end requests page 3 again. First-page loads never set loading, so a
        // failed first page leaves pageNumber at 1 instead of 0.
        if (loading) {
            loading = false
            // lastOrNull keeps this safe on an empty list, such as one just cleared by
            // onFilterApply.
            if (exerciseList.lastOrNull()?.isFooter == true) exerciseList.removeAt(exerciseList.size - 1)
            exerciseLibraryListAdapter.notifyDataSetChanged()
            pageNumber--
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val searchItem: MenuItem = menu.findItem(R.id.search)
        mSearchView = searchItem.actionView as SearchView
        mSearchView.queryHint = getString(R.string.search)
        if (isFromFitness) {
            // When the search opens, this copies the list and the paging state, which
            // onSearchViewClose restores later.
            mSearchView.setOnSearchClickListener {
                oldExerciseList = ArrayList()
                oldExerciseList.addAll(exerciseList)
                oldPageNumber = pageNumber
                oldTotal = total
                isSearchViewExpanded = true
            }
            // Returning false lets the SearchView go on with its default clearing and collapse
            // after onSearchViewClose has run.
            mSearchView.setOnCloseListener {
                onSearchViewClose()
                false
            }
        }
        if (isFromFitness) {
            // Wraps the text listener in an Observable, so every text change flows through the
            // debounce and request chain below.
            compositeDisposable.add(Observable.create<String> { emitter ->
                mSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        return false
                    }

                    override fun onQueryTextChange(newQuery: String?): Boolean {
                        if (newQuery != null) {
                            emitter.onNext(newQuery)
                            // Queries shorter than three characters clear the list right away,
                            // because the filter below drops them without sending a request. For
                            // example, "ab" empties the list and nothing is requested.
                            if (newQuery.length < 3) {
                                exerciseList.clear()
                                exerciseLibraryListAdapter.notifyDataSetChanged()
                            }
                        }
                        return true
                    }
                })
            }.map { query ->
                query.lowercase(Locale.getDefault())
                    .trim()
            }
                // Debounced onto the main thread, where pageNumber and total are read and written.
                .debounce(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .filter { !it.isBlank() && it.length > 2 }
                .switchMap { query ->
                    val empty = query.isEmpty()

                    when {
                        empty -> {
                            null
                        }
                        // Until tokenId has been set by a list or filter request, every query here
                        // maps to an empty Observable.
                        !empty && this@ExerciseLibraryActivity::tokenId.isInitialized -> {
                            // Each new query starts its own paging from page 1. The loading flag
                            // is left unchanged.
                            pageNumber = 1
                            total = 1
                            apiService?.getAllExercise(
                                "Basic $tokenId",
                                WorkoutListRequestModel(query, selectedFilterList, pageNumber)
                            )?.subscribeOn(Schedulers.io())
                                // A failed search is reported here and ends only itself, so later
                                // searches still run.
                                ?.observeOn(AndroidSchedulers.mainThread())
                                ?.doOnError { if (isInternetOn(this)) showThrowableSnack(this, it) }
                                ?.onErrorResumeNext(Observable.empty())
                        }
                        else -> null
                    } ?: Observable.empty()
                }.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it?.status == true) {
                        it.response?.let {
                            // Like the list's response, this sets the page count that the scroll
                            // listener compares against pageNumber.
                            total = it.totalCount
                            // Search results replace the list object instead of being appended.
                            // The new layout manager and adapter fields are the ones the scroll
                            // listener reads, so paging continues on the search results.
                            exerciseList = it.exercises
                            linearLayoutManager = LinearLayoutManager(this@ExerciseLibraryActivity)
                            findViewById<RecyclerView>(R.id.rv_exercise).layoutManager =
                                linearLayoutManager
                            exerciseLibraryListAdapter = ExerciseLibraryListAdapter(
                                exerciseList,
                                onExerciseLibraryAdapterItemClickListener
                            )
                            findViewById<RecyclerView>(R.id.rv_exercise).adapter =
                                exerciseLibraryListAdapter
                        }
                    }
                },
                    {
                        if (isInternetOn(this)) {
                            showThrowableSnack(this, it)
                        }
                    }))
        } else {
            // Without isFromFitness, no request is made; typing filters the existing adapter.
            mSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // Guards against text changes arriving before setRecyclerview has created the
                    // adapter.
                    if (this@ExerciseLibraryActivity::exerciseLibraryListAdapter.isInitialized) {
                        exerciseLibraryListAdapter.filter(newText)
                    }
                    return true
                }

            })
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Restores the list the search replaced. The search path swapped in a new list and adapter,
     * and this method refills exerciseList and notifies exerciseLibraryListAdapter, whichever
     * objects those fields hold now.
     */
    private fun onSearchViewClose() {
        isSearchViewExpanded = false
        exerciseList.clear()
        // When filters are active, the list is fetched again with them from page 1 rather than
        // restored from the snapshot.
        if (selectedFilterList != null) {
            exerciseLibraryListAdapter.notifyDataSetChanged()
            pageNumber = 1
            getAllExercise(pageNumber, true)
        } else {
            // Example: a search opened at pageNumber 2 with total 5 returns to pageNumber 2 and
            // total 5 with the same rows, so paging resumes at page 3.
            exerciseList.addAll(oldExerciseList)
            pageNumber = oldPageNumber
            total = oldTotal
            exerciseLibraryListAdapter.notifyDataSetChanged()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Disposing ends every pending request and the search stream, so their callbacks no longer
        // touch the views.
        compositeDisposable.dispose()
    }

    override fun onBackPressed() {
        // If the search is open, back collapses it and, in the isFromFitness mode, runs the same
        // restore as closing the search; otherwise back behaves as usual.
        if (!mSearchView.isIconified) {
            mSearchView.onActionViewCollapsed()
            if (isFromFitness) {
                onSearchViewClose()
            }
        } else {
            super.onBackPressed()
        }
    }
}
