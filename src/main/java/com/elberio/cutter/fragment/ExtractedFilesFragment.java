/*
 * Shows a grid of .jpg pictures or .gif files found in a subfolder of the preferred target path;
 * the output type passed in the arguments picks which. onCreateView scans the folder once into
 * files, and FileAdapter draws each file with Glide. Tapping an item opens the viewer, or toggles
 * it in selectedFiles while the action mode is active. The action mode's delete item asks for
 * confirmation, then DeleteFilesTask removes the selected files in the background and finishes the
 * action mode, whose callback clears the selection and refreshes the grid and title.
 */
package com.elberio.cutter.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.elberio.cutter.ImageViewerActivity;
import com.elberio.cutter.R;
import com.elberio.utils.AppPreferences;
import com.elberio.utils.MediaUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class ExtractedFilesFragment extends Fragment {
	private ImageView noImageView;
	private GridView gridView;
	/**
	 * Argument key shared by both factory methods and onCreateView.
	 */
	private static String outputTypeKey = "com.elberio.cutter.outputType";
	private List<String> files = new ArrayList<String>();
	private FileAdapter fileAdapter;
	private ActionMode actionMode = null;
	/**
	 * Holds full paths taken from files. A path appears here at most once, because both places
	 * that add to it check contains first.
	 */
	private List<String> selectedFiles = new ArrayList<String>();
	private boolean editMode = false;
	// 1: extracted pictures, 2: GIFs
	private int outputType = -1;

	public static ExtractedFilesFragment newPictureInstance() {
		ExtractedFilesFragment f = new ExtractedFilesFragment();

		Bundle args = new Bundle();
		args.putInt(outputTypeKey, 1);
		f.setArguments(args);

		return f;
	}

	/**
	 * Reuses the adapter when there is one. A null adapter means the grid view is new and still
	 * needs an adapter attached.
	 */
	private void refreshGrid() {
		if (files != null && files.size() > 0) {
			noImageView.setVisibility(View.GONE);
		} else {
			noImageView.setVisibility(View.VISIBLE);
		}
		if (fileAdapter == null) {
			fileAdapter = new FileAdapter(getActivity());
			gridView.setAdapter(fileAdapter);
		} else {
			fileAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Needs actionMode to be non-null. The title shows the selection count; for example, 3
	 * selected files give lbl_selected formatted with 3.
	 */
	private void updateTitle() {
		if (selectedFiles.size() > 0 || editMode) {
			actionMode.setTitle(String.format(getString(R.string.lbl_selected), selectedFiles.size()));
		} else {
			actionMode.setTitle(R.string.app_name);
		}
	}

	public static ExtractedFilesFragment newGifInstance() {
		ExtractedFilesFragment f = new ExtractedFilesFragment();

		Bundle args = new Bundle();
		args.putInt(outputTypeKey, 2);
		f.setArguments(args);

		return f;
	}

	/**
	 * Turning edit mode off is reached through onDestroyActionMode and only clears the selection.
	 * The refresh that follows hides every indicator, because getView checks editMode.
	 */
	private void setEditMode(boolean enable) {
		editMode = enable;
		if (editMode) {
			// Start Action Mode
			actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallbackImpl());
		} else {
			// Clear selection
			selectedFiles.clear();
		}
		refreshGrid();
		updateTitle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		outputType = getArguments().getInt(outputTypeKey);

		fileAdapter = null; // reset adapter when fragment instantiates

		// Set has menu
		setHasOptionsMenu(true);

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_extracted, container, false);
		gridView = (GridView) view.findViewById(R.id.gridImage);
		noImageView = (ImageView) view.findViewById(R.id.imgNoImage);
		gridView.setFastScrollEnabled(true);

		String targetPath = AppPreferences.getInstance(getActivity()).getTargetPath();
		// Type 1 adds imageFolder and type 2 adds gifFolder; any other value lists the target path
		// itself.
		String folderPath = targetPath;
		if (outputType == 1) {
			folderPath += File.separator + MediaListFragment.imageFolder;
		} else if (outputType == 2) {
			folderPath += File.separator + MediaListFragment.gifFolder;
		}

		if (MediaUtils.isExternalStorageMounted()) {
			// list the output files of the selected type
			File file = new File(folderPath);
			String[] filteredFiles = file.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Any type other than 1 accepts only names ending in .gif.
					if (outputType == 1) {
						return filename.endsWith(".jpg");
					} else {
						return filename.endsWith(".gif");
					}
				}
			});
			// When storage is not mounted, files stays empty and no adapter is set.
			files = new ArrayList<String>();
			// File.list returns null when the folder is missing or can't be read, which leaves the
			// list empty and the placeholder image shown.
			if (filteredFiles != null) {
				for (String filename : filteredFiles) {
					files.add(folderPath + File.separator + filename);
				}
			}
			refreshGrid();
		} else {
			noImageView.setVisibility(View.VISIBLE);
			MediaUtils.showToast(getActivity(), getResources().getString(R.string.error_storage));
		}

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes files directly, which matches the order the adapter uses.
				String filePath = files.get(position);
				ImageView indicatorView = (ImageView) view.findViewById(R.id.imgIndicator);
				ImageView overlayView = (ImageView) view.findViewById(R.id.imgOverlay);

				// Visibility changes on the tapped cell at once instead of refreshing the whole
				// grid. getView applies the same rule when cells are recycled.
				if (editMode) {
					if (selectedFiles.contains(filePath)) {
						selectedFiles.remove(filePath);
						indicatorView.setVisibility(View.GONE);
						overlayView.setVisibility(View.GONE);
					} else {
						selectedFiles.add(filePath);
						indicatorView.setVisibility(View.VISIBLE);
						overlayView.setVisibility(View.VISIBLE);
					}
					updateTitle();
				} else {
					// The viewer gets the whole list and the tapped index, so it can page through
					// the other files.
					ImageViewerActivity.start((AppCompatActivity) getActivity(), files, position);
				}
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.extracted_menu, menu);
	}

	/**
	 * Selecting all merges every listed path into the selection without duplicates; unselecting
	 * empties it.
	 */
	public void setAllSelected(boolean isSelected) {
		if (isSelected) {
			for (String file : files) {
				if (!selectedFiles.contains(file)) {
					selectedFiles.add(file);
				}
			}
		} else {
			selectedFiles.clear();
		}
		refreshGrid();
		updateTitle();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true is returned for every item, not just edit, so each item counts as handled here.
		if (item.getItemId() == R.id.action_edit) {
			setEditMode(true);
		}
		return true;
	}

	public void confirmDeleteSelected() {
		// With an empty selection nothing is deleted; a toast asks the user to select something.
		if (selectedFiles.size() == 0) {
			MediaUtils.showToast(getActivity(), getString(R.string.error_select_videos));
		} else {
			String message = String
					.format(getString(R.string.lbl_confirm_delete_selected), selectedFiles.size());
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity()).setTitle(
					R.string.lbl_confirm).setMessage(message).setNegativeButton(android.R.string.no, null);
			confirmDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletion starts only after the user confirms.
					new DeleteFilesTask().execute();
				}
			});
			confirmDialog.create().show();
		}
	}

	public void finishEditMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	class ActionModeCallbackImpl implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Returning true lets the action mode start with the edit menu.
			getActivity().getMenuInflater().inflate(R.menu.menu_edit_mode, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// false tells the framework that the menu needs no update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_select_all:
				setAllSelected(true);
				break;
			case R.id.action_unselect_all:
				setAllSelected(false);
				break;
			case R.id.action_delete:
				confirmDeleteSelected();
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs whenever the mode ends, including when DeleteFilesTask calls actionMode.finish,
			// so the selection is always cleared on exit.
			setEditMode(false);
		}

	}

	@SuppressLint("DefaultLocale")
	class FileAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FileAdapter(Activity activity) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Each cell is inflated once, and its child views are cached in the holder stored as
			// the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_extracted_file, null);

				holder.thumbnailView = (ImageView) convertView.findViewById(R.id.imgView);
				holder.indicatorView = (ImageView) convertView.findViewById(R.id.imgIndicator);
				holder.overlayView = (ImageView) convertView.findViewById(R.id.imgOverlay);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// set data
			Glide.with(ExtractedFilesFragment.this).load("file://" + files.get(position))
					.apply(new RequestOptions().placeholder(R.drawable.ic_empty_video).centerCrop()).into(holder.thumbnailView);
			// Both branches set visibility explicitly, because a recycled view keeps whatever
			// state its previous position left.
			if (editMode) {
				if (selectedFiles.contains(files.get(position))) {
					holder.indicatorView.setVisibility(View.VISIBLE);
					holder.overlayView.setVisibility(View.VISIBLE);
				} else {
					holder.indicatorView.setVisibility(View.GONE);
					holder.overlayView.setVisibility(View.GONE);
				}
			} else {
				holder.indicatorView.setVisibility(View.GONE);
				holder.overlayView.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			ImageView thumbnailView;
			ImageView indicatorView;
			ImageView overlayView;
		}
	}

	class DeleteFilesTask extends AsyncTask<Void, String, Void> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.lbl_deleting));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Delete files in background thread
			int index = 1;
			// selectedFiles is iterated on the worker thread, so it has to stay unchanged until
			// onPostExecute. The index counts from 1, so with 3 files the messages carry 1/3, 2/3
			// and 3/3.
			for (String filePath : selectedFiles) {
				publishProgress(String.format(getString(R.string.lbl_notify_deleting), index,
						selectedFiles.size()));
				MediaUtils.deleteImageByPath(getActivity(), filePath);
				index++;
			}
			// The media refresh runs once, after every file has been deleted.
			MediaUtils.refreshMediaMount(getActivity());
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (progressDialog != null) {
				progressDialog.setMessage(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// The adapter's list changes here, on the main thread; ending the action mode refreshes
			// the grid.
			files.removeAll(selectedFiles);
			// Removal has to come before finishing the action mode, because finishing clears
			// selectedFiles through setEditMode(false) and refreshes the grid with the shorter
			// list.
			if (actionMode != null) {
				actionMode.finish();
			}
			MediaUtils.showToast(getActivity(), getString(R.string.lbl_deleted_successfully));
		}
	}
}
