package app.ui.subscription

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.melterex.crookcatcher.MainActivity
import com.melterex.crookcatcher.MyApplication
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.alert.Alert
import com.melterex.crookcatcher.utilities.AppUtils
import com.melterex.crookcatcher.utilities.CrooksFileUtils
import com.melterex.crookcatcher.utilities.ErrorReporter
import com.melterex.crookcatcher.utilities.NotificationHelper
import com.melterex.crookcatcher.utilities.SignatureVerifier
import app.data2.EventDatabase
import app.belrimex.BelriMexFragment
import com.melterex.crookcatcher.BaseFragment

class CrooksFragment : BaseFragment() {
    private var actionMode: ActionMode? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var listAdapter: CrooksAdapter
    private var screenType: String? = null
    private lateinit var rootView: ViewGroup
    private lateinit var filterCard: MaterialCardView
    private lateinit var gridCard: MaterialButton
    private lateinit var filterTick: ImageView
    private lateinit var showLogsText: TextView
    private lateinit var stickyFooter: View
    private var footerShown = true

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyConfiguration(newConfig)
        listAdapter.refreshLayout()
        (recyclerView.layoutManager as GridLayoutManager).spanCount = listAdapter.columnCount()
        listAdapter.notifyItemRangeChanged(0, listAdapter.itemCount)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_crooks, container, false) as ViewGroup
        // Reads the same preference file that stores "showEvents", "customColCount" and
        // "firstTimeLoadingPictures".
        sharedPrefs = context?.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE)!!

        val mainActivity = activity as MainActivity?
        applyConfiguration(mainActivity!!.currentConfiguration)
        setHasOptionsMenu(true)

        screenType = requireActivity().resources.getString(R.string.screen_type)
        recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerView)!!

        listAdapter = CrooksAdapter(requireContext(), recyclerView, this)
        listAdapter.refreshLayout()
        recyclerView.adapter = listAdapter
        listAdapter.setEmptyView(rootView.findViewById(R.id.crooks_list_empty_view))

        val layoutManager = GridLayoutManager(context, listAdapter.columnCount())
        // Full-width types 0 and 2 use every span of the current span count. Grid cells of type 1
        // and unknown types use one span each, so the lookup follows changes to the column count.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // View types 0 and 2 take the full row
                return when (listAdapter.getItemViewType(position)) {
                    0 -> layoutManager.spanCount
                    1 -> 1
                    2 -> layoutManager.spanCount
                    else -> 1
                }
            }
        }
        recyclerView.layoutManager = layoutManager

        initViews()

        listAdapter.setOnSelectionCleared(object : CrooksAdapter.OnSelectionCleared {
            override fun onSelectionCleared() {
                // When the adapter reports an empty selection, the contextual bar is closed to
                // match it.
                finishActionMode()
            }
        })

        listAdapter.setOnItemClickListener(object : CrooksAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int, file: String?) {
                // While the action mode is active, a tap changes the selection instead of opening
                // the detail screen.
                if (actionMode != null) {
                    toggleSelection(position)

                } else {
                    val belriMexFragment = BelriMexFragment()

                    val args = Bundle()
                    args.putString("file", file)
                    belriMexFragment.arguments = args

                    if (activity != null) {
                        val mainActivity = activity as MainActivity?
                        mainActivity!!.openFragment(belriMexFragment, "BelriMexFragment")
                    }
                }
            }
        })


        listAdapter.setOnItemLongClickListener(object : CrooksAdapter.OnItemLongClickListener {
            override fun onItemLongClick(view: View, position: Int) {
                // A long press starts the action mode if needed, then selects the pressed item in
                // the same gesture.
                if (actionMode == null) startActionMode()
                toggleSelection(position)
            }
        })

        SignatureVerifier.verifyAppSignature(getActivity())

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Lets the adapter drop what it holds once the view hierarchy is gone.
        listAdapter.release()
    }

    private var listenersAttached = false

    private fun setupEmptyView() {
        // Runs on every resume, so this guard keeps listeners and the entrance animation to one
        // setup per fragment instance. It also skips the work until the view has been inflated.
        if (!::rootView.isInitialized || listenersAttached) return

        listenersAttached = true

        val patternBtn = rootView.findViewById<View>(R.id.issues_card_pattern_btn)!!
        patternBtn.setOnClickListener {
            AppUtils.openSettings(activity)
            context?.let { ctx ->
                ErrorReporter.log(ctx, "Opened lock settings from empty crooks")
            }
        }

        val batteryBtn = rootView.findViewById<View>(R.id.issues_card_battery_btn)!!
        batteryBtn.setOnClickListener {
            AppUtils.openSupportPage(activity)
            context?.let { ctx ->
                ErrorReporter.log(ctx, "Opened dontkillmyapp.com from empty crooks")
            }
        }
        val emptyView = rootView.findViewById<View>(R.id.crooks_empty_view_issues)!!
        // Start state: invisible and shifted down

        emptyView.translationY = 250f
        // The card starts hidden and 250 px low, then fades and rises into place after a 2.5
        // second delay over 450 ms.
        emptyView.alpha = 0f

        // Animate to final position
        emptyView.animate()
            .translationY(0f)
            .alpha(1f)
            .setStartDelay(2500) // ~2.5 second delay
            .setDuration(450)
    }


    override fun onResume() {
        super.onResume()
        Log.i("CrooksFragment", "onResume: CrooksFragment")
        if (activity != null) {
            // Opening this screen dismisses the app's notification and records screen 0 as the
            // current one.
            NotificationHelper().cancelNotification(activity)
            MyApplication.setNewCrooksCount(0)
        }
        setupEmptyView()
        // Data is reloaded on every resume so files added or removed while the screen was away
        // show up.
        listAdapter.reloadData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::recyclerView.isInitialized) {
            // Saves the scroll position under a fixed key, which onViewStateRestored reads back.
            // It is saved only after the list exists.
            outState.putParcelable("classname.recycler.layout", recyclerView.layoutManager!!.onSaveInstanceState())
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            val savedRecyclerLayoutState = savedInstanceState.getParcelable<Parcelable>("classname.recycler.layout")
            recyclerView!!.layoutManager!!.onRestoreInstanceState(savedRecyclerLayoutState)
        }
    }


    // DELETING

    inner class SelectedFile(private val position: Int, val filePath: String)


    private fun deleteImageFiles(filePaths: MutableList<String?>) {
        Log.v("CrooksFragment", "deleteImageFiles()")
        for (filePath in filePaths) {
            // A null path gives no SelectedFile, so deleteFile receives null for that entry.
            val selectedFile = if (filePath == null) null else SelectedFile(listAdapter.indexOfPath(filePath), filePath)
            var imageFilePath: String? = selectedFile?.filePath
            if (imageFilePath != null) {
                imageFilePath = imageFilePath.replace("file://", "")
            }
            val result: Boolean = CrooksFileUtils.deleteFile(imageFilePath)
            Log.i("CrooksFragment", "Deleting file: $imageFilePath, result: $result")
            // The deletion event is tracked only when the file was removed and the fragment still
            // has a context.
            if (result) {
                val context = context
                if (context != null) {
                    EventDatabase.insertEvent(EventDatabase.EventType.DELETED_FILE, context)
                }
            }
        }
    }

    /**
     * ActionMode
     */
    fun startActionMode() {
        if (actionMode == null && activity != null) {
            actionMode = (activity as AppCompatActivity).startSupportActionMode(actionModeCallback)
        }
    }

    fun finishActionMode() {
        if (actionMode != null) actionMode!!.finish()
    }

    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        // The status bar colour from before the contextual bar, put back when it closes.
        private var statusBarColor: Int? = null

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id = item.itemId
            if (id == R.id.action_delete) {
                showDeleteDialog()
                return true
            } else if (id == R.id.action_select_all) {
                listAdapter.selectAll()
                // After select-all, the title shows the new selected count.
                if (actionMode != null) actionMode!!.title = listAdapter.selectedCount().toString()
                return true
            }

            return false
        }

        private fun showDeleteDialog() {
            if (activity == null) return

            val confirmTextBody: String = getString(R.string.dialog_delete_image_content_2)
            val confirmTextTitle: String?
            if (listAdapter.selectedCount() > 1) {
                confirmTextTitle = getString(R.string.action_delete_n_files, listAdapter.selectedCount())
            } else {
                // With exactly one selected item, the title shows that file's base name. This
                // branch reads index 0 of the selected paths.
                confirmTextTitle = getString(R.string.action_delete_filename,
                    AppUtils.getBaseName(listAdapter.selectedPaths()[0]))
            }

            MaterialAlertDialogBuilder(activity!!)
                .setIcon(R.drawable.delete_24px)
                .setTitle(confirmTextTitle)
                .setMessage(confirmTextBody)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_delete) { dialogInterface, i ->
                    deleteImageFiles(listAdapter.selectedPaths())
                    listAdapter.removeDeletedItems()
                    if (actionMode != null) actionMode!!.finish()
                }
                .show()
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            Log.v("CrooksFragment", "onCreateActionMode")
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.crooks_action_mode, menu)
            mode.setTitle(listAdapter.selectedCount().toString())
            // The status bar takes the toolbar colour while the contextual bar is shown, but only
            // when the activity and its window exist.
            if (getActivity() != null && getActivity()!!.getWindow() != null) {
                statusBarColor = getActivity()!!.getWindow().getStatusBarColor()
                getActivity()!!.getWindow().setStatusBarColor(getResources().getColor(R.color.toolbar_bg))
            }
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Cleared before the selection so later clicks are treated as normal opens, not
            // selection toggles.
            actionMode = null
            listAdapter.clearSelection()
            statusBarColor?.let { activity?.window?.statusBarColor = it }
            statusBarColor = null
        }
    }


    fun clearActionMode() {
        if (actionMode != null) finishActionMode()
    }

    fun placeholder() {
    }


    fun onCameraOrder(cameraOrder: Alert) {
        // The camera callback may arrive after the fragment has been detached or is being removed,
        // so it stops here then.
        if (!isAdded || this.isRemoving() || getActivity() == null) {
            return
        }

        // On the first load of pictures, events are forced on once. The flag is then cleared so
        // later loads keep the user's choice.
        if (sharedPrefs.getBoolean("firstTimeLoadingPictures", true)) {
            applyFilter(1)
            sharedPrefs.edit().putBoolean("firstTimeLoadingPictures", false).putBoolean("showEvents", true).apply()
        }
        listAdapter.reloadData()
    }

    private fun initViews() {
        filterCard = rootView.findViewById<MaterialCardView>(R.id.cb_logs_card)!!
        gridCard = rootView.findViewById<MaterialButton>(R.id.cb_grid_card)!!
        filterTick = rootView.findViewById<ImageView>(R.id.imTick)!!
        showLogsText = rootView.findViewById<TextView>(R.id.tvShowLogs)!!
        stickyFooter = rootView.findViewById<View>(R.id.crooks_list_footer)!!
        recyclerView.addOnScrollListener(ScrollListener())

        // The saved preference defaults to hiding events when none has been stored yet.
        val showLogs = sharedPrefs.getBoolean("showEvents", false)
        listAdapter.setShowEvents(showLogs)
        filterTick.visibility = if (listAdapter.isShowingEvents()) View.VISIBLE else View.GONE
        updateFilterColors(listAdapter.isShowingEvents())

        filterCard.setOnClickListener {
            applyFilter()
        }

        gridCard.setOnClickListener { v ->
            val popup = PopupMenu(context, v)
            popup.menuInflater.inflate(R.menu.column_count_menu, popup.menu)

            // The current column count, from 1 to 5, is shown checked. A count outside that range
            // leaves no item checked.
            when (listAdapter.columnCount()) {
                1 -> popup.menu.findItem(R.id.one_column).isChecked = true
                2 -> popup.menu.findItem(R.id.two_columns).isChecked = true
                3 -> popup.menu.findItem(R.id.three_columns).isChecked = true
                4 -> popup.menu.findItem(R.id.four_columns).isChecked = true
                5 -> popup.menu.findItem(R.id.five_columns).isChecked = true
            }

            popup.setOnMenuItemClickListener { item ->
                var count = when (item.itemId) {
                    R.id.one_column -> 1
                    R.id.two_columns -> 2
                    R.id.three_columns -> 3
                    R.id.four_columns -> 4
                    R.id.five_columns -> 5
                    else -> listAdapter.columnCount()
                }
                // Nothing changes when the same count is chosen again. A new count is saved as
                // "customColCount", and the grid's span count is updated to match.
                if (count != listAdapter.columnCount()) {
                    listAdapter.setColumnCount(count)
                    sharedPrefs.edit()?.putInt("customColCount", listAdapter.columnCount())?.apply()
                    listAdapter.updateSpanCount(listAdapter.columnCount())

                    // Update the LayoutManager's span count
                    (recyclerView.layoutManager as GridLayoutManager).spanCount = listAdapter.columnCount()
                    listAdapter.notifyItemRangeChanged(1, listAdapter.itemCount)
                }
                true
            }
            popup.show()
        }
    }

    private inner class ScrollListener : RecyclerView.OnScrollListener() {
        private var scrollOffset = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // Reset offset if scrolling direction reverses
            if ((dy < 0 && scrollOffset > 0) || (dy > 0 && scrollOffset < 0)) {
                scrollOffset = 0
            }

            scrollOffset += dy

            // 100px threshold to hide/show
            if (scrollOffset > 100 && footerShown) {
                // Hides once more than 100 px of net downward scroll has built up in one direction
                // while the footer is visible; for example, three events of dy = 40 reach 120 and
                // hide it.
                hideStickyFooter()
            } else if (scrollOffset < -100 && !footerShown) {
                showStickyFooter()
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Show when user stops scrolling if it reached the top without X pixels elapsing
                scrollOffset = 0
                // At the very top or bottom no further scroll events arrive to pass the threshold,
                // so the footer is shown here when scrolling stops.
                if (!recyclerView.canScrollVertically(-1)) showStickyFooter()

                // OR Show when user stops scrolling if it reached the bottom
                if (!recyclerView.canScrollVertically(1)) showStickyFooter()
            }
        }
    }

    private fun hideStickyFooter() {
        footerShown = false
        // Slides the footer down by its own height so it leaves the screen. The view keeps its
        // place in the layout.
        stickyFooter.animate()
            .translationY(stickyFooter.height.toFloat())
    }

    private fun showStickyFooter() {
        footerShown = true
        stickyFooter.animate()
            .translationY(0f)
    }

    /**
     * -1 toggles the current state. 1 shows events, and any other value hides them. The result is
     * saved under "showEvents" and read back in initViews.
     */
    fun applyFilter(filter: Int = -1) {
        if (filter != -1) {
            // Apply filter based on `filter`: 1 = show logs, else hide logs
            listAdapter.setShowEvents(filter == 1)
        } else {
            // Toggle filter if `filter` not specified
            listAdapter.setShowEvents(!listAdapter.isShowingEvents())
        }

        animateTick(filterTick, listAdapter.isShowingEvents())

        // Update UI colors
        updateFilterColors(listAdapter.isShowingEvents())

        // Reload data
        listAdapter.reloadData()

        // Save showEvents state in SharedPreferences
        sharedPrefs.edit()?.putBoolean("showEvents", listAdapter.isShowingEvents())?.apply()

    }

    private fun toggleSelection(position: Int) {
        // A negative position means the tapped item could not be resolved, so an error toast is
        // shown and the selection stays unchanged.
        if (position < 0) {
            Toast.makeText(getActivity(), requireActivity().getResources().getString(R.string.error_unknown),
                Toast.LENGTH_SHORT).show()
        } else {
            listAdapter.selectItem(listAdapter.itemAt(position))
            if (actionMode != null) {
                // Deselecting the last item ends the action mode. Otherwise the title shows the
                // remaining count.
                if (listAdapter.selectedCount() == 0) {
                    finishActionMode()
                } else {
                    actionMode!!.title = listAdapter.selectedCount().toString()
                }
            }
        }
    }

    private fun updateFilterColors(active: Boolean) {
        val context = requireContext()
        if (active) {
            filterCard.strokeColor = ContextCompat.getColor(context, R.color.md_theme_light_primaryContainer)
            filterCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.md_theme_dark_secondaryContainer))
            showLogsText.setTextColor(ContextCompat.getColor(context, R.color.md_theme_light_primaryContainer))
        } else {
            filterCard.strokeColor = ContextCompat.getColor(context, R.color.material_grey_500)
            filterCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.md_theme_dark_surface))
            showLogsText.setTextColor(ContextCompat.getColor(context, R.color.material_grey_500))
        }
    }

    private fun applyConfiguration(configuration: Configuration?) {
        AppUtils.applyHorizontalMargins(activity, rootView.findViewById(R.id.recyclerView), configuration)
    }


    private fun animateTick(imageView: ImageView, show: Boolean) {
        val tickWidth = AppUtils.dpToPx(context, 20f)
        // Showing grows the tick's width from 0 to 20 dp, and hiding shrinks it back to 0, over
        // 300 ms.
        val startWidth = if (show) 0 else tickWidth
        val endWidth = if (show) tickWidth else 0

        // The tick must be visible during the animation so the width change can be seen, including
        // when it is being hidden.
        imageView.visibility = View.VISIBLE

        // Create width animation
        val widthAnimator = ValueAnimator.ofInt(startWidth, endWidth).apply {
            addUpdateListener { animator ->
                val newWidth = animator.animatedValue as Int
                val params = imageView.layoutParams
                params.width = newWidth
                imageView.layoutParams = params // Apply updated layout params
                imageView.requestLayout() // Force refresh
            }
            duration = 300
        }

        // Hide the view at the end when hiding, unless the events were shown again meanwhile
        widthAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                if (!show && !listAdapter.isShowingEvents()) imageView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
        widthAnimator.start()
    }
}
