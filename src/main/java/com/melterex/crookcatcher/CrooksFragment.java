package com.melterex.crookcatcher;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nhaarman.listviewanimations.itemmanipulation.AnimateAdditionAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List of captured images with multi-select delete, undo via snackbar, and an open-in-detail
 * action.
 */
public class CrooksFragment extends BaseFragment {
    // -----------------
    // VARS - CONTEXTUAL ACTION BAR
    // -----------------
    private ActionMode mActionMode;
    /**
     * Wraps mListAdapter; reloadList builds a new pair, so both must be replaced together.
     */
    private AnimateAdditionAdapter<String> mAnimateAdditionAdapter;

    // -----------------
    // VARS
    // -----------------
    protected ListView mListView;
    private CrooksAdapter mListAdapter;
    private String mDeviceType;
    private Parcelable listViewState;
    private Utilities utils = new Utilities();
    /**
     * True when delete mode was closed because the page was swiped away with items still selected,
     * so selections stay and mode comes back in onPageVisible.
     */
    private boolean hiddenByPager = false;
    /**
     * True between removing items from the list and the snackbar dismissing; files are deleted
     * from disk only while this is set.
     */
    private boolean waitingToDelete = false;
    /**
     * The same list object is handed to the adapter, so changes here change what the adapter
     * shows.
     */
    private List<String> mImagePaths = new ArrayList<>();

    protected ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance


    // -----------------
    // LIFECYCLE METHODS
    // -----------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflade view
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_crooks, container, false);
        // Lets this fragment take part in the options menu.
        setHasOptionsMenu(true);

        //Get device type (phone or tablet)
        mDeviceType = getActivity().getResources().getString(R.string.deviceType);

        // GET CRACKED PHONE VIEW ELEMENTS
        mListView = (ListView) rootView.findViewById(R.id.crooksListView);

        // Load image files
        mImagePaths = utils.loadImageFiles("CrookCatcher");

        // Declares and datas container object for multi selection
        mListAdapter = new CrooksAdapter(getActivity(), mListView, 0, mImagePaths, dismissCallback);

        // Set up adapter to handle the animation of new pictures
        mAnimateAdditionAdapter = new AnimateAdditionAdapter<>(mListAdapter);
        mAnimateAdditionAdapter.setListView(mListView);
        mListView.setAdapter(mAnimateAdditionAdapter);

        // Set up empty view
        View mEmptyView = rootView.findViewById(R.id.emptyView);
        mEmptyView.setVisibility(View.GONE);
        mListView.setEmptyView(mEmptyView);

        // Set up click listener
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // If action mode: Make items selectable
                if (mActionMode != null) {
                    onListItemSelect(position);
                }
                // If action mode is NOT active: Open file
                else {
                    // Dismissing the pending snackbar deletes the files before the detail view
                    // loads its own list.
                    if (waitingToDelete) {
                        SnackbarManager.dismiss();
                    }
                    openFile(position);
                }
            }
        });

        // Set up long click listener
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mActionMode == null) {
                    showContextMenu(position);
                }
                // Long click is always consumed, so it never also fires as a normal click.
                return true;
            }
        });

        return rootView;
    }

    // -----------------
    // FUNCTIONS
    // ------------------
    private void openFile(int listPosition) {
        // If phone
        if (!mDeviceType.equals("10-inch-tablet")) {
            // Instantiate new fragment
            BelriMexFragment newFragment = new BelriMexFragment();
            // Attach data & set data chosen by user
            Bundle args = new Bundle();
            // The list is passed so the detail pager order matches this list; the cast requires an
            // ArrayList, which loadImageFiles is assumed to return.
            args.putString("file", mImagePaths.get(listPosition));
            args.putStringArrayList("list", (ArrayList<String>) mImagePaths);
            newFragment.setArguments(args);

            // Replace fragment
            ((MainActivity) getActivity()).replaceFragment(newFragment, "fragment_intruders_detail");
        }
        // If tablet
        else {
            // Instantiate new fragment
            BelriMexTabletFragment newFragment = new BelriMexTabletFragment();
            // Attach data & set data chosen by user
            Bundle args = new Bundle();
            args.putString("file", mImagePaths.get(listPosition));
            args.putStringArrayList("list", (ArrayList<String>) mImagePaths);
            newFragment.setArguments(args);

            // Replace fragment
            ((MainActivity) getActivity()).replaceFragment(newFragment, "fragment_intruders_detail");
        }
    }

    private void showContextMenu(final int imagePosition) {
        // Get list item
        final String fileString = mImagePaths.get(imagePosition);

        // Create title to display (based on image name)
        String filename = fileString.substring((fileString.length() - 11), (fileString.length() - 4));

        // The item order of this array must match cases 0–2 below.
        String[] contextMenuItems = getResources().getStringArray(R.array.contextmenu_srings);
        new MaterialDialog.Builder(getActivity())
                .title(filename)
                .items(contextMenuItems)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                        switch (position) {
                            case 0: { // Open in new app
                                // Build intent
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse("file://" + new File(fileString)), "image/*");
                                // Open intent
                                startActivity(intent);
                                break;
                            }
                            case 1: { // Share file
                                // Launch share-image helper
                                ImageShareHelper myShareHelper = new ImageShareHelper(getActivity(), fileString);
                                myShareHelper.share();
                                AnalyticsUtils.trackEvent(getActivity().getApplication(),
                                        "Default", "Shared Image");
                                break;
                            }
                            case 2: { // Delete file
                                // Selects only this item, then runs the same animated removal path
                                // used by delete mode.
                                mListAdapter.toggleSelection(imagePosition, true, false);
                                mListAdapter.animateRemoval();
                                break;
                            }
                        }
                    }
                })
                .show();
    }

    OnDeleteModeListener onDeleteModeListener;

    public void setOnDeleteModeListener(OnDeleteModeListener receivedOnDeleteModeListener) {
        onDeleteModeListener = receivedOnDeleteModeListener;
    }

    public interface OnDeleteModeListener {
        public abstract void onDeleteModeActivated(boolean isActivated);
    }

    /**
     * Delete mode shown as a contextual action bar; the title shows the selection count.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mode, menu);

            // Set title to display number of selected items.
            mode.setTitle(String.valueOf(mListAdapter.getSelectedCount()));

            if (onDeleteModeListener != null) {
                onDeleteModeListener.onDeleteModeActivated(true);
            }

            return true;
        }

        // Is run after onCreate
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // false: nothing changes on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.item_delete: {
                    mListAdapter.animateRemoval();
                    handled = true;
                    break;
                }
                default:
                    break;
            }

            return handled;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;

            // Selections survive when the pager hid the mode, so onPageVisible can restore them.
            if (!hiddenByPager)
                mListAdapter.removeSelection(true);

            if (onDeleteModeListener != null) {
                onDeleteModeListener.onDeleteModeActivated(false);
            }
        }
    };

    // Anonymous class, implements OnDismissCallback and run in on dismissal later
    private OnDismissCallback dismissCallback = new OnDismissCallback() {

        // Called after the removal animation, with positions highest first.
        @Override
        public void onDismiss(AbsListView absListView, int[] reverseSortedPositions) {

            // Close contextual menu
            deactivateDeleteMode();

            // Remove images
            removeSelectedImages(reverseSortedPositions);
        }
    };


    // --------------------
    // OTHER FUNCTIONS
    // --------------------
    private void insertRemovedItems(List<ListItemDataObject> deleteItemsArray) {
        // Animated re-insertion is skipped on API 16-18
        boolean api_is_working = false;
        final int api = Build.VERSION.SDK_INT;
        if (api != 16 && api != 17 && api != 18) {
            api_is_working = true;
        }

        // Sort deleted items before re-inserting them into the list
        Collections.sort(deleteItemsArray, new ListItemDataObject.MySorter());

        // Re-insert list items
        for (ListItemDataObject listItem : deleteItemsArray) {
            // Reinsert item
            if (api_is_working)
                mAnimateAdditionAdapter.insert(listItem.getPosition(), listItem.getValue());
            else
                mImagePaths.add(listItem.getPosition(), listItem.getValue());
        }
        mListAdapter.notifyDataSetChanged();

    }


    private void deleteImageFiles(List<ListItemDataObject> deleteItemsArray) {
        // Guard: undo clears waitingToDelete before the snackbar's onDismiss runs, so undone items
        // are not deleted.
        if (waitingToDelete) {
            waitingToDelete = false;
            Log.v("myTag", "deleteImageFiles()");

            String sFile;

            for (ListItemDataObject listItem : deleteItemsArray) {
                sFile = listItem.getValue();
                // DELETE ACTUAL FILE
                if (sFile.contains("file:///")) {
                    sFile = sFile.replace("file://", "");
                }
                // A failed delete is only logged; the item is already gone from the list.
                boolean deleted = new File(sFile).delete();
                if (deleted)
                    Log.v("myTag", "Deleted file: Position " + listItem.getPosition() + "Path " + listItem.getValue());
                else
                    Log.v("myTag", "Failed to delete file: Position " + listItem.getPosition() + "Path " + listItem.getValue());
            }
        }
    }

    // Handle list select
    private void onListItemSelect(int position) {
        if (mListAdapter.getSelectedIds().contains(position)) {
            mListAdapter.toggleSelection(position, false, true);
        } else {
            mListAdapter.toggleSelection(position, true, true);
        }

        if (mActionMode != null) {
            // Deselecting the last item ends delete mode.
            if (mListAdapter.getSelectedCount() == 0) {
                deactivateDeleteMode();
            } else {
                // Update title to display how many items have been selected
                mActionMode.setTitle(String.valueOf(mListAdapter.getSelectedCount()));
            }
        }
    }

    private void removeSelectedImages(int[] reverseSortedPositions) {
        if (reverseSortedPositions.length == 0) {
            Toast.makeText(getActivity(), getString(R.string.toast_no_items_selected), Toast.LENGTH_SHORT).show();
        } else {
            // Will hold values and positions of deleted items
            final List<ListItemDataObject> deleteItemsArray = new ArrayList<>();

            // Positions come highest first, so each removal leaves lower indices valid.
            for (int position : reverseSortedPositions) {
                // Save listItemDataObject to array (will contain value + position)
                ListItemDataObject listItem = new ListItemDataObject(position, mImagePaths.get(position));
                deleteItemsArray.add(listItem);

                // Remove from list temporarily
                mImagePaths.remove(position);

                // Confirm deletion
                Log.v("myTag", "Removed view at position: " + position);
            }

            // Set before showing the snackbar, whose dismissal triggers the real file deletion.
            waitingToDelete = true;

            // Make toast and undo-button
            showUndoSnackBar(deleteItemsArray);

            // Change layout and clear all selections
            mListAdapter.removeSelection(false);
            mListAdapter.notifyDataSetChanged();
        }
    }

    private void showUndoSnackBar(final List<ListItemDataObject> deleteItemsArray) {
        // Build snackbar
        Snackbar mySnackBar = Snackbar.with(getActivity());
        // onDismiss fires on timeout, on replacement, and after undo; deleteImageFiles relies on
        // waitingToDelete to tell these apart.
        mySnackBar.text(deleteItemsArray.size() + " " + getString(R.string.deleted))
                .eventListener(new EventListener() {
                    @Override
                    public void onShow(Snackbar snackbar) {
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                    }

                    @Override
                    public void onDismiss(Snackbar snackbar) {
                        // Delete the image files on external storage
                        deleteImageFiles(deleteItemsArray);
                    }

                    @Override
                    public void onDismissed(Snackbar snackbar) {
                    }
                })
                .actionLabel(R.string.undo)
                .actionColorResource(R.color.warning)
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        // Set not waiting to delete
                        waitingToDelete = false;

                        // Re-insert items into list
                        insertRemovedItems(deleteItemsArray);
                    }
                });

        // Show snackbar
        SnackbarManager.show(mySnackBar, getActivity());
    }

    // OnPause
    @Override
    public void onPause() {
        super.onPause();
        // Saved so the scroll position survives the list rebuild in onResume.
        listViewState = mListView.onSaveInstanceState();
    }

    // OnResume
    @Override
    public void onResume() {
        super.onResume();
        // Pauses image loading during fling but not during a normal scroll.
        applyScrollListener();
        reloadList();

        // Retain list position
        if (mListView != null && listViewState != null) {
            mListView.onRestoreInstanceState(listViewState);
        }
    }

    private void applyScrollListener() {
        // CUSTOM SCROLL-LISTENER
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true);
        mListView.setOnScrollListener(listener);
    }

    /**
     * Re-reads files from disk and rebuilds both adapters, picking up new captures and dropping
     * deleted ones.
     */
    private void reloadList() {
        // Utils.loadImageFiles
        mImagePaths = utils.loadImageFiles("CrookCatcher");

        // Set up adapter to handle the switching between list and emptyView
        mListAdapter = new CrooksAdapter(getActivity(), mListView, 0, mImagePaths, dismissCallback);

        // Set up adapter to handle the animation of new pictures
        mAnimateAdditionAdapter = new AnimateAdditionAdapter<>(mListAdapter);
        mAnimateAdditionAdapter.setListView(mListView);
        mListView.setAdapter(mAnimateAdditionAdapter);
    }

    @Override
    public void onDestroy() {
        // Forcing the dismiss runs its onDismiss, so pending files are deleted before the fragment
        // goes.
        super.onDestroy();
        // If current image waits to be deleted: FORCE DISMISS SNACKBAR
        if (waitingToDelete)
            SnackbarManager.dismiss();
    }


    //------------ PUBLIC METHODS -----------------
    public void activateDeleteMode() {
        Log.v("AG", "Yo activate");
        // With no images, delete mode is not started.
        if (mImagePaths.size() == 0) {
            Toast.makeText(getActivity(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
        } else if (mActionMode == null) {
            hiddenByPager = false;
            // startSupportActionMode needs an attached activity with a support action bar.
            if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            }
        }
    }

    public void deactivateDeleteMode() {
        if (mActionMode != null)
            mActionMode.finish();
    }

    public void onPageVisible() {
        if (hiddenByPager) {
            activateDeleteMode();
        }
    }

    public void onPageInvisible() {
        if (mActionMode != null) {
            // Only remember to reopen delete mode if something was selected.
            if (mListAdapter.getSelectedCount() != 0) {
                hiddenByPager = true;
            }
            deactivateDeleteMode();
        }
    }

}
