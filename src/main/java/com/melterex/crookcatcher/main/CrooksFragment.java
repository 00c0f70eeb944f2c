package com.melterex.crookcatcher.main;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melterex.crookcatcher.BaseFragment;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.belrimex.BelriMexFragment;
import com.melterex.crookcatcher.belrimex.BelriMexTabletFragment;
import com.melterex.crookcatcher.ui.RecyclerViewEmptySupport;
import com.melterex.crookcatcher.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CrooksFragment extends BaseFragment {

    // Views
    protected RecyclerViewEmptySupport mRecyclerView;
    // Members
    private ViewGroup mRootView;
    private DeviceUtils helper = new DeviceUtils();
    private CrookListAdapter mAdapter;
    private String mScreenType;
    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        private int statusBarColor;

        @Override
        public boolean a(ActionMode mode, Menu menu) {
            Log.v("CrooksFragment", "onCreateActionMode");
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.a();
            inflater.inflate(R.menu.crooks_action_mode, menu);
            mode.b(String.valueOf(mAdapter.getSelectedCount()));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The current colour is saved here so that the destroy callback can put it back.
                statusBarColor = i().getWindow().getStatusBarColor();
                i().getWindow().setStatusBarColor(j().getColor(R.color.material_grey_900));
            }

            return true;
        }

        @Override
        public boolean b(ActionMode mode, Menu menu) {
            // Returns false because nothing in the menu is changed after creation.
            return false;
        }

        @Override
        public boolean a(ActionMode mode,
                         MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.action_delete_all:
                    // Every row is marked selected first, so delete-all reuses the same capture,
                    // undo and remove path as a normal delete.
                    for (int i = 0; i < mAdapter.a(); i++) {
                        mAdapter.setSelected(mAdapter.getPath(i), true);
                    }
                    // Positions must be captured before removeSelectedItems runs, because
                    // afterwards getPosition can no longer report where the removed rows used to
                    // be.
                    prepareDeletion(mAdapter.getSelectedPaths());
                    mAdapter.removeSelectedItems();
                    result = true;
                    break;
                case R.id.action_delete:
                    prepareDeletion(mAdapter.getSelectedPaths());
                    mAdapter.removeSelectedItems();
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        public void a(ActionMode mode) {
            // This is cleared before clearSelection, so that a selection-cleared callback reaching
            // finishActionMode does nothing instead of finishing the mode a second time.
            mActionMode = null;
            mAdapter.clearSelection(true);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The colour is restored after a 350 ms delay. The null check covers the case
                // where the fragment has been detached in the meantime.
                new Handler().postDelayed(new Runnable() {
                    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        if (i() != null) {
                            i().getWindow().setStatusBarColor(statusBarColor);
                        }
                    }
                }, 350);
            }
        }
    };

    //
    // Life cycle
    //

    @Override
    public View a(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_crooks, container, false);

        updateLayoutForConfiguration(((MainActivity) i()).getCurrentConfiguration());
        d(true);

        mScreenType = i().getResources().getString(R.string.screen_type);

        mRecyclerView = (RecyclerViewEmptySupport)mRootView.findViewById(R.id.recyclerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(i()));
        mAdapter = new CrookListAdapter(i(), helper.getFilePaths("CrookCatcher"));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setEmptyView(mRootView.findViewById(R.id.crook_list_empty_view));

        mAdapter.setOnSelectionClearListener(new CrookListAdapter.OnSelectionClearListener() {

            @Override
            public void onSelectionCleared() {
                finishActionMode();
            }
        });
        mAdapter.setOnItemClickListener(new CrookListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                if (mActionMode != null) {
                    selectItem(position);
                } else {
                    openDetail(position);
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new CrookListAdapter.OnItemLongClickListener() {

            @Override
            public void onItemLongClick(View view, int position) {
                // The mode is started before selecting, so that selectItem finds mActionMode set
                // and updates the count title.
                if (mActionMode == null) {
                    startActionMode();
                }
                selectItem(position);
            }
        });

        return mRootView;
    }

    @Override
    public void r() {
        super.r();
        // The list is re-read from disk on every resume, so files added while the fragment was
        // away are picked up.
        loadCrooks();
    }

    @Override
    public void k(Bundle savedInstanceState) {
        super.k(savedInstanceState);
        // Restores the scroll position that was saved under the same key below.
        if (savedInstanceState != null) { // Restore scroll position
            Parcelable listState = savedInstanceState.getParcelable("classname.recycler.layout");
            mRecyclerView.getLayoutManager().a(listState);
        }
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        // The view may never have been created, for example if state is saved before the layout
        // exists. In that case no scroll state is stored.
        if (mRecyclerView != null) {
            Parcelable listState = mRecyclerView.getLayoutManager().c();
            outState.putParcelable("classname.recycler.layout", listState);
        }
    }

    public void onListChanged() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutForConfiguration(newConfig);
    }

    //
    // Init
    //

    private void updateLayoutForConfiguration(Configuration configuration) {
        helper.adjustLayoutForScreen(i(), mRootView.findViewById(R.id.recyclerView), configuration);
    }

    //
    // Data
    //

    public void loadCrooks() {
        mAdapter.setItems(helper.getFilePaths("CrookCatcher"));
    }


    //
    // Actions
    //

    // Add new shot to list
    // Position is 0-indexed
    public void addItem(int position,
                        String path) {
        int top = mRecyclerView.computeVerticalScrollOffset();
        mAdapter.insertItem(position, path);
        // If we were close to the top of the list, scroll there to make sure the new item is seen
        if (top < 50 && position == 0) {
            mRecyclerView.c(0);
        }
    }

    private void openDetail(int position) {
        Fragment fragment;

        // The screen type comes from a resource string and selects the tablet or phone detail
        // fragment.
        if (mScreenType.equals("10-inch-tablet")) {
            fragment = new BelriMexTabletFragment();
        } else {
            fragment = new BelriMexFragment();
        }

        Bundle args = new Bundle();
        args.putString("file", mAdapter.getPath(position));
        fragment.g(args);

        MainActivity activity = (MainActivity) i();
        activity.showFragment(fragment, "BelriMexFragment");
    }

    /**
     * Rows are inserted in ascending order of their old positions so that each one lands on its
     * original index. For example, with b and d removed from [a,b,c,d,e], inserting b at 1 gives
     * [a,b,c,e], then d at 3 gives [a,b,c,d,e].
     */
    private void restoreItems(List<PositionedPath> positionedPaths) {
        // Sort list in order to add the items to the list in the correct order
        Collections.sort(positionedPaths, new PositionComparator());

        for (PositionedPath positionedPath : positionedPaths) {
            mAdapter.insertItem(positionedPath.getPosition(), positionedPath.getPath());
        }

        mAdapter.onItemsRestored();

        // finishRestore is delayed by 350 ms, the same delay used for the status bar colour when
        // the action mode ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.finishRestore();
            }
        }, 350);
    }

    private void deleteImageFiles2(List<PositionedPath> positionedPaths) {
        Log.v("CrooksFragment", "deleteImageFiles()");

        for (PositionedPath positionedPath : positionedPaths) {
            // Delete the file
            String path = positionedPath.getPath();
            if (path.contains("file:///")) {
                path = path.replace("file://", "");
            }

            File file = new File(path);
            if (file.delete()) {
                Log.v("CrooksFragment", "Deleted file: Position " + positionedPath.getPosition() + "Path " + positionedPath.getPath());
            } else {
                Log.v("CrooksFragment", "Failed to delete file: Position " + positionedPath.getPosition() + "Path " + positionedPath.getPath());
            }
        }
    }

    //
    // Actions - helper
    //

    /**
     * Select item at index.
     */
    private void selectItem(int position) {
        Log.i("CrooksFragment", "onListItemSelect: " + mAdapter.getPath(position));
        mAdapter.toggleSelection(mAdapter.getPath(position));

        if (mActionMode != null) {
            // Deselecting the last item closes the action mode. Otherwise the title shows the new
            // selected count.
            if (mAdapter.getSelectedCount() == 0) {
                finishActionMode();
            } else {
                mActionMode.b(String.valueOf(mAdapter.getSelectedCount()));
            }
        }
    }

    //
    // Actions
    //

    public void finishActionModeIfActive() {
        if (mActionMode != null) {
            finishActionMode();
        }
    }

    //
    // Actions - helper
    //

    private void prepareDeletion(List<String> paths) {
        List<PositionedPath> positionedPaths = new ArrayList<>();
        for (String path : paths) {
            positionedPaths.add(new PositionedPath(mAdapter.getPosition(path), path));
        }
        showUndoSnackbar(positionedPaths);
    }

    private void showUndoSnackbar(final List<PositionedPath> positionedPaths) {
        Snackbar.a(mRootView, String.valueOf(positionedPaths.size()) + " " + a(R.string.deleted), Snackbar.LENGTH_LONG)
                .a(R.string.action_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restoreItems(positionedPaths);
                    }
                })
                .e(j().getColor(R.color.material_red_500))
                .a(new Snackbar.Callback() {

                    @Override
                    public void a(Snackbar snackbar,
                                  int event) {
                        super.a(snackbar, event);
                        // Files are deleted only when the snackbar goes away for any reason other
                        // than its Undo action. Undo restores the list rows, and the files on disk
                        // are never touched.
                        if (event != DISMISS_EVENT_ACTION) {
                            deleteImageFiles2(positionedPaths);
                        }
                    }
                }).b();
    }

    public void startActionMode() {
        if (mActionMode == null && i() != null) {
            // Start the CAB using the ActionMode.Callback defined above
            mActionMode = ((AppCompatActivity) i()).b(mActionModeCallback);
        }
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.c();
        }
    }

    //
    // Helper
    //

    public class PositionedPath {

        private int position;
        private String path;

        public PositionedPath(int position, String path) {
            this.position = position;
            this.path = path;
        }

        public int getPosition() {
            return position;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Orders PositionedPath values by ascending position. Any other element type fails on the
     * cast.
     */
    static public class PositionComparator implements Comparator {

        @Override
        public int compare(Object o,
                           Object o2) {
            return compareByPosition((PositionedPath) o, (PositionedPath) o2);
        }

        public int compareByPosition(PositionedPath path1, PositionedPath path2) {
            return Integer.valueOf(path1.position).compareTo(path2.position);
        }
    }
}
