package com.melterex.crookcatcher;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melterex.crookcatcher.undobar.UndoBar;
import com.nhaarman.listviewanimations.itemmanipulation.AnimateAdditionAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fragment_Intruders extends Fragment  {
	
	//Vars
	private Utilities utils = new Utilities();
	private ActionMode mActionMode;
	private boolean deleteModeActivated = false;
	private boolean hiddenByPager = false;
	private String mDeviceType;
	private UndoBar.Builder undoBarBuilder;
	private List<Object_ListItemData> deleteItemsArray = new ArrayList<Object_ListItemData>();
	private boolean waitingToDelete = false;
	private List<String> mImagePaths = new ArrayList<String>();
	private ActionBar mActionBar;
	private TextView tv_deleteSelected;

	//Adapters
	private IntrudersAdapter mListAdapter;
	private AnimateAdditionAdapter<String> mAnimateAdditionAdapter;
	
	//Views
	protected ListView mListView;
	
	//Image Loader
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;
	
    // The fragment's current callback object, which is notified when delete mode changes.
    Callbacks mCallbacks;
	
    /**
     * Implemented by the host activity, which is told when delete mode starts and ends.
     */
    public interface Callbacks {
        void onDeleteModeActivated(boolean deleteModeActivated);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	
    	ViewGroup rootView = (ViewGroup) inflater.inflate(
    			R.layout.fragment_intruders, container, false);
		setHasOptionsMenu(true);

		mDeviceType = getActivity().getResources().getString(R.string.deviceType);
		mActionBar = getActivity().getActionBar();
		mListView = (ListView) rootView.findViewById(R.id.lv_intruders);
		
		//Set UndoBarBuilder
		undoBarBuilder = new UndoBar.Builder(getActivity());
		undoBarBuilder.setListener(new UndoBar.Listener() {
			@Override
			public void onTimeout() {
				deleteImageFiles();
			}
			@Override
			public void onUndo(Parcelable undoToken) {
				insertRemovedItems();
			}
		});
		
		//Create mImagePaths array list to hold paths for images
		//Create adapter to hold array list and apply to list view
		//Apply Animation Adapter to List View (for image removal animation functionality)
		mImagePaths = utils.createImageFilesList();
		mListAdapter = new IntrudersAdapter(getActivity(), mListView, 0, mImagePaths, dismissCallback);
		mAnimateAdditionAdapter = new AnimateAdditionAdapter<String>(mListAdapter);
		mAnimateAdditionAdapter.setListView(mListView);
		mListView.setAdapter(mAnimateAdditionAdapter);
		
		//Set list views empty view (displayed when no items in list)
		mListView.setEmptyView(rootView.findViewById(R.id.tv_noIntruderImages));

		//OnClickListener for List Items
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (deleteModeActivated){
					//In delete mode, tapping item will select or unselect it
					onListItemSelect(position);
				}
				else {
					//Not in delete mode, tapping item opens image
					if (waitingToDelete){
						// A pending undo is committed before the detail screen opens, so the files
						// are removed now rather than when the undo bar times out.
						deleteImageFiles();
						undoBarBuilder.hide();
						// The pending timeout is cancelled as well, so deleteImageFiles does not
						// run a second time on a list that has already been cleared.
						undoBarBuilder.terminateRunnable();
					}
					if (!mDeviceType.equals("10-inch-tablet")){
						Intent i = new Intent(getActivity(), Activity_IntrudersDetail.class);
						// Position indexes mImagePaths directly, which assumes the rows match that
						// list one to one.
						String filePath = mImagePaths.get(position);
						i.putExtra("file", filePath);
						startActivity(i);
						getActivity().overridePendingTransition(
								R.anim.activity_fadein_fast, R.anim.activity_fadeout_fast);
					} else {
						Intent i = new Intent(getActivity(), Activity_IntrudersDetail_10inch.class);
						String filePath = mImagePaths.get(position);
						i.putExtra("file", filePath);
						startActivity(i);
						getActivity().overridePendingTransition(
								R.anim.activity_fadein_fast, R.anim.activity_fadeout_fast);
					}
				}
			}
		});
		
		//OnClickListener for List Item for long click
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener (){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In delete mode a long press does nothing, though it is still consumed.
				if (!deleteModeActivated){ 
					showContextMenu(position); 
					}
				// Returning true uses up the long press, so a normal click does not follow it.
				return true;
			}           
		});
		
		return rootView;
    }
    
	//Context Menu with Options for the selected Image
    private void showContextMenu(final int position){
    	//Get file path for selected picture
		final String filestring = mImagePaths.get(position);
		final File file = new File(filestring);
		// The title is the seven characters just before the last four, a four-character extension
		// such as ".jpg", so the path must be at least eleven characters long.
		String filename = filestring.substring(filestring.length() - 11,filestring.length() - 4);
		
		//Create dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final AlertDialog alert = builder.create();
		
		//Inflate layout to hold list view
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View content = factory.inflate(R.layout.view_contextlist, null);
		TextView tv_title = (TextView) content.findViewById(R.id.tv_contextTitle);
		tv_title.setText(filename);
		content.findViewById(R.id.IVcontextTitleIcon).setVisibility(View.GONE);
		
		//Define array of list items
		String[] ITEMS = getResources().getStringArray(R.array.contextmenu_list);
		
		//Inflate ListView
		ListView lv = (ListView) content.findViewById(android.R.id.list);		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, ITEMS);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int click_position, long id) {
				// The dialog is dismissed first, whichever option is chosen.
				alert.dismiss();
				switch (click_position) {
			        case 0:
			        	//view
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						// The file path is passed to the viewer as a file URI.
						intent.setDataAndType(Uri.parse("file://" + String.valueOf(file)), "image/*");
						startActivity(intent);
						break;
						
			        case 1:
			        	//Share
						final Intent share = new Intent(android.content.Intent.ACTION_SEND);
						share.setType("image/jpeg");
						share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + String.valueOf(file)));
						startActivity(Intent.createChooser(share, getString(R.string.context_menuTitleShare)));
						break;
						
					case 2:
						//Delete
						mListAdapter.toggleSelection(position, true, false);
						mListAdapter.animateRemoval();						
						break;
					
					default:
						break;
				}
			}	
		});
		alert.setView(content);		       
		alert.show();		
	}
        
    //Delete Mode Callback
    private class mActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}		
	};
	
    //Activity Lifecycle: onAttach()
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callbacks, or this cast throws ClassCastException on
        // attach.
        mCallbacks = (Callbacks) activity;
    }
	
	//Method to re-insert items removed from List Adapter from deleteItemsArray
	private void insertRemovedItems(){
        boolean animate = false;
        int api = android.os.Build.VERSION.SDK_INT;
        // The animated insert is skipped on API levels 16 to 18; on those levels the paths go back
        // into mImagePaths only and notifyDataSetChanged redraws the list.
        if(api != 16 && api!= 17 && api!=18){
        	animate=true;
        }
		//Restore all items from deleteItemsArray, sorted by position
		Collections.sort(deleteItemsArray, new Object_ListItemData.MySorter());
		for (Object_ListItemData item : deleteItemsArray){
			Log.v("myTag", "Insetting view at position: " + item.getPosition());
			// mImagePaths is the same list the adapter was built on, so adding here also restores
			// the row, and the adapter is then refreshed below.
			mImagePaths.add(item.getPosition(), item.getValue());
			if (animate){
				mAnimateAdditionAdapter.insert(item.getPosition(), item.getValue());
			}
		}
		mListAdapter.notifyDataSetChanged();
		deleteItemsArray.clear();
	}
	
	//Method to delete the image files of the removed items
	private void deleteImageFiles(){
		Log.v("myTag", "deleteImageFiles()");
		String filepath;
		for (Object_ListItemData item : deleteItemsArray){
			filepath = item.getValue();
			// Paths may carry a file URI prefix, which java.io.File cannot use; it is stripped so
			// delete gets a plain file path.
			if (filepath.contains("file:///")){
				filepath = filepath.replace("file://", "");
			}
			// Failure is only logged; the item is still cleared from deleteItemsArray and is not
			// retried.
			boolean deleted = new File(filepath).delete();
			if (deleted){
				Log.v("myTag", "Deleted file: Position " + item.getPosition() 
						+ "Path " + item.getValue());
			}
			else{
				Log.v("myTag", "Failed to delete file: Position " + item.getPosition() 
						+ "Path " + item.getValue());
			}
		}
		// Clearing here means a later undo has nothing to restore, and a second call deletes
		// nothing.
		deleteItemsArray.clear();
		waitingToDelete = false;
	}
	
	//Method to handle onCLick of a list item when in Delete Mode
	private void onListItemSelect(int position) {
		//click list item in delete mode
		if (mListAdapter.getSelectedIds().contains(position)){
			//mark as unselected
			mListAdapter.toggleSelection(position, false, true);
		}
		else{
			//mark as selected
			mListAdapter.toggleSelection(position, true, true);
		}
		// In delete mode tv_deleteSelected is always set, since activateDeleteMode assigns it
		// before setting the flag.
		if (deleteModeActivated){
			int selectedCount = mListAdapter.getSelectedCount();
			tv_deleteSelected.setText(String.valueOf(selectedCount) + " Selected" );
		}
	}
	
	//Swipe to dismiss Callback
	OnDismissCallback dismissCallback = new OnDismissCallback() {
		@Override
		public void onDismiss(final AbsListView listView,
				final int[] reverseSortedPositions) {
			//Remove the dismissed items from the list
			removeSelectedImages(reverseSortedPositions);
		}
	};
	
	//Method called by OnClickListener for Delete Mode Button, and by swiping to remove list view item
	private void removeSelectedImages(final int[] reverseSortedPositions){
		//Remove selected images
		//Called by OnClick of delete buton, or swiping to remove action
		if (reverseSortedPositions.length == 0){
			//If no items selected
			Toast.makeText(getActivity(),getString(R.string.intruders_deletemode_notselected),
					Toast.LENGTH_SHORT).show();
		}
		else{
			//Some items selected
			// Items of an earlier removal still waiting on the undo bar are deleted first.
			if (waitingToDelete){
				deleteImageFiles();
			}
			deleteItemsArray.clear();

			//Put each selected item position and file path into an Object_ListItemData Object
			//Add to deleteItemsArray list
			//Remove each selected image from mImagePaths (does not delete file)
			for (int position : reverseSortedPositions) {
				// Positions arrive in descending order, so removing one never shifts an index
				// still to be read; in ascending order, with positions 2 and 5 in a six-item list,
				// removing 2 first would make index 5 out of range.
				String itemData = mImagePaths.get(position);
				Object_ListItemData listItem = new Object_ListItemData(position, itemData);
				deleteItemsArray.add(listItem);
				// Only the path is dropped from the list; the file stays on disk until the undo
				// bar times out or the deletion is forced, so undo can restore it.
				mImagePaths.remove(position);
				Log.v("myTag", "Removed view at position: " + position);
			}
			
			//Show Undo Bar
			waitingToDelete = true;
			// The count is read before removeSelection below, because clearing the selection would
			// make it zero.
			final String message = String.valueOf(mListAdapter.getSelectedCount() + " "+
					getString(R.string.intruders_removedItemsUndo));
			undoBarBuilder.setMessage(message);
			undoBarBuilder.show();
			
			//Clear selection and refresh the list
			mListAdapter.removeSelection(false);
			mListAdapter.notifyDataSetChanged();
		}		
	}
	
	//Full reload when returning from image detail
	@Override
	public void onResume() {
		super.onResume();
		applyScrollListener();
		// The adapters are rebuilt from disk on every resume, so any selection or list state from
		// before is dropped; not while a removal waits on the undo bar, as its files are still on disk.
		if (!waitingToDelete){
			reloadList();
		}
	}
	
	//Image Loader
	private void applyScrollListener() {
		mListView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
		pauseOnScroll, pauseOnFling));
	}

	//Reload image paths and rebuild the list adapters
	private void reloadList(){
		mImagePaths = utils.createImageFilesList();
		mListAdapter = new IntrudersAdapter(getActivity(), mListView, 0, mImagePaths, dismissCallback);
		mAnimateAdditionAdapter = new AnimateAdditionAdapter<String>(mListAdapter);
		mAnimateAdditionAdapter.setListView(mListView);
		mListView.setAdapter(mAnimateAdditionAdapter);
	}
	
	//Delete any outstanding items when Fragment is destroyed
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("mytag", "onDestroy()");
		// Files still waiting on the undo timeout are deleted now, since the timeout callback may
		// not run after the fragment is gone.
		if (waitingToDelete){
			deleteImageFiles();
			undoBarBuilder.hide(true);
	        undoBarBuilder.terminateRunnable();
		}
	}
	
	//Delete Mode methods and Button click listeners
	public void activateDeleteMode(){
		// Delete mode needs at least one image; with none, only a toast is shown.
		if(mImagePaths.size()==0){
			//if no intruders exist, return
			Toast.makeText(getActivity(),getString(R.string.intruders_deletemode_nointruders),
					Toast.LENGTH_SHORT).show();
		}
		else{	
			//if intruders exist, show custom action bar
			//Custom ActionBar View
			LayoutInflater inflator = (LayoutInflater) mActionBar.getThemedContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
			View customActionBarView = inflator.inflate(R.layout.view_customactionbar, null);
			
			//Delete Selected Button
			customActionBarView.findViewById(R.id.btn_customActionBarDeleteSelected).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mListAdapter.animateRemoval();
							deactivateDeleteMode();
						}
					});
			
			//Cancel Delete Mode Button
			customActionBarView.findViewById(R.id.btn_customActionBarCancelDeleteMode).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hiddenByPager=false;
							mListAdapter.removeSelection(true);
							deactivateDeleteMode();
						}
					});
			
			//Button to show swipe to remove image hint
			if (mDeviceType.equals("phone")){
				customActionBarView.findViewById(R.id.btn_customActionBarShowHint).setVisibility(View.GONE);							
			}
			
			//Text View to display total selected
			tv_deleteSelected = (TextView) customActionBarView.findViewById(R.id.tv_customActionBarTotalSelected);
			tv_deleteSelected.setText(String.valueOf(mListAdapter.getSelectedCount()) + " " + getString(R.string.intruders_selected));	
			
			//Custom Action Bar params
			final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			mActionBar.setCustomView(customActionBarView,layoutParams);
			
			//Animate delete mode
			showDeleteMode(customActionBarView);
			deleteModeActivated = true;
		}
	}
		
	private void showDeleteMode(View deleteModeView){
		final Animation expandAnimation = AnimationUtils.loadAnimation(
			getActivity(), R.anim.delete_mode_expand_collapse);
		expandAnimation.setDuration(100);
		expandAnimation.setFillAfter(true);
		final Animation slideAnimation = AnimationUtils.loadAnimation(
			getActivity(), R.anim.delete_mode_slide_down_up);
		slideAnimation.setDuration(100);
		slideAnimation.setFillAfter(true);
		mActionMode = getActivity().startActionMode(new mActionModeCallback());
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		setHasOptionsMenu(false);
		mCallbacks.onDeleteModeActivated(true);
		// The action mode is started and then finished straight away; the shown code uses it only
		// around switching the action bar into the custom delete view.
		mActionMode.finish();
		deleteModeView.findViewById(R.id.ll_dm_bottomBarOuter).startAnimation(expandAnimation);
		deleteModeView.findViewById(R.id.btn_customActionBarCancelDeleteMode).startAnimation(slideAnimation);
	}
	
	public void deactivateDeleteMode(){
		// This action mode is started here and finished in the delayed runnable below.
		mActionMode = getActivity().startActionMode(new mActionModeCallback());
		//Restore the normal action bar after a short delay
		final Handler h = new Handler();
		// After 100 ms, the same length as the delete-mode animations, the normal action bar comes
		// back and delete mode ends.
		h.postDelayed(new Runnable(){
		    @Override
		    public void run(){
		    	mActionBar.setDisplayShowCustomEnabled(false);
				mCallbacks.onDeleteModeActivated(false);
				mActionBar.setDisplayShowHomeEnabled(true);
				mActionBar.setDisplayShowTitleEnabled(true);
				setHasOptionsMenu(true);
				// Listeners are told twice that delete mode ended, so a Callbacks implementation
				// should cope with repeat calls.
				mCallbacks.onDeleteModeActivated(false);
				mActionMode.finish();
				// deleteModeActivated stays true until this delayed step runs, so taps in the next
				// 100 ms are still handled as selection.
				deleteModeActivated = false;
		    }
		},100);
	}
	
	public void onPageVisible(){
		if (hiddenByPager){
			activateDeleteMode();
		}
	}
	
	public void onPageInvisible(){
		if (deleteModeActivated){
			if (mListAdapter.getSelectedCount()!=0){
				// The mode is brought back on return only if something was selected; the Cancel
				// button clears this flag.
				hiddenByPager = true;
			}
			deactivateDeleteMode();
		}
	}
}
