/*
 * Lists video or audio files from the MediaStore that sit under the app's target folder, with
 * search, sorting, and play, share and delete actions for each item. The factory methods set an
 * output type, 0 for video and 1 for audio. That type selects the MediaStore table, the folder
 * (audio adds the ExtAudio subfolder), the empty message and how rows are drawn. onCreateView,
 * sort changes and debounced search text all trigger loading by posting loadTask to the fragment's
 * Handler. loadVideos then refills the videos list that VideoAdapter reads. Tapping a row opens an
 * options dialog whose choices call the static helpers; ImagePreviewDialog also uses shareMedia.
 */
package com.elberio.cutter.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.elberio.cutter.R;
import com.elberio.cutter.VideoChooserActivity;
import com.elberio.cutter.VideoViewerActivity;
import com.elberio.cutter.model.VideoModel;
import com.elberio.utils.AppPreferences;
import com.elberio.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaListFragment extends Fragment implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {
    private static String outputTypeKey = "com.elberio.cutter.outputType";


    /**
     * Subfolder names under the target path; in this class only audioFolder is used, to narrow the
     * audio list.
     */
    public static String audioFolder = "ExtAudio";
    public static String imageFolder = "ExtImage";
    public static String gifFolder = "Gif";

    private VideoAdapter adapter;
    /**
     * Backing list for VideoAdapter. loadVideos clears and refills it, and deleteVideo removes
     * from it; each change is followed by notifyDataSetChanged.
     */
    private List<VideoModel> videos;
    private ContentResolver resolver;
    /**
     * Current search text. An empty query gives the pattern %%, which matches any non-null title,
     * album or artist.
     */
    private String query = "";
    private String sortOrder = AudioColumns.DATE_ADDED + " DESC";
    private ListView listView;
    private TextView emptyView;
    private String folderPath;

    /**
     * Stays -1 until onCreateView reads the argument; 0 means video and 1 means audio.
     */
    private int outputType = -1;


    public static MediaListFragment newVideoInstance() {
        MediaListFragment fragment = new MediaListFragment();
        Bundle args = new Bundle();
        args.putInt(outputTypeKey, 0);
        fragment.setArguments(args);
        return fragment;
    }

    public static MediaListFragment newAudioInstance() {
        MediaListFragment fragment = new MediaListFragment();
        Bundle args = new Bundle();
        args.putInt(outputTypeKey, 1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Schedules loads so the query runs after the current callback returns, and lets search typing
     * cancel a pending load through removeCallbacks.
     */
    private Handler handler = new Handler();
    private SearchView searchView;

    /**
     * Reads query and sortOrder when it runs, not when it is posted, so the latest values are
     * always used.
     */
    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            loadVideos(query, sortOrder);
        }
    };


    private void setSortOrder(String sort) {
        sortOrder = sort;
        handler.post(loadTask);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        outputType = args.getInt(outputTypeKey);
        // Any type other than 0 gets the audio empty message.
        String emptyMessage = getString(outputType == 0 ? R.string.msg_no_video : R.string.msg_no_audio);

        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.activity_videos, container, false);

        resolver = getActivity().getContentResolver();

        videos = new ArrayList<>();

        emptyView = (TextView) view.findViewById(R.id.txtMsg);
        emptyView.setText(emptyMessage);

        listView = (ListView) view.findViewById(R.id.page_video_list);
        listView.setFastScrollEnabled(true);

        adapter = new VideoAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        AppPreferences preferences = AppPreferences.getInstance(getActivity());
        folderPath = preferences.getTargetPath();

        // Audio is limited to the ExtAudio subfolder. Video takes the whole target folder and
        // everything below it, because the path clause is a prefix match.
        if (outputType == 1) {
            folderPath += File.separator + audioFolder;
        }

        // Without mounted external storage no query runs; the empty message shows and an error
        // toast appears.
        if (MediaUtils.isExternalStorageMounted()) {
            handler.post(loadTask);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            MediaUtils.showToast(getActivity(), getResources().getString(R.string.error_storage));
        }

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.video_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(this);

        // The gallery entry from the shared menu resource is hidden in this list.
        menu.findItem(R.id.action_gallery).setVisible(false);

    }

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView thumbView, playIcon;
        TextView titleView;
        TextView sizeView;
        TextView durationView;
    }

    class VideoAdapter extends BaseAdapter {
        private Activity activity;

        public VideoAdapter(Activity ctx) {
            this.activity = ctx;
        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; callers look items up by position instead, as onItemClick
            // does.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater li = activity.getLayoutInflater();
                convertView = li.inflate(R.layout.item_video, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
                viewHolder.sizeView = (TextView) convertView.findViewById(R.id.txtFileSize);
                viewHolder.thumbView = (ImageView) convertView.findViewById(R.id.imageView);
                viewHolder.playIcon = (ImageView) convertView.findViewById(R.id.ivPlay);
                viewHolder.durationView = (TextView) convertView.findViewById(R.id.txtDuration);
                convertView.setTag(viewHolder);
            }

            viewHolder = (ViewHolder) convertView.getTag();
            VideoModel currentVideo = (VideoModel) getItem(position);

            // Audio rows hide the play overlay and show a fixed audio icon. Video rows get a
            // center-cropped thumbnail loaded by Glide from the file path.
            viewHolder.playIcon.setVisibility(outputType == 1 ? View.GONE : View.VISIBLE);
            viewHolder.titleView.setText(currentVideo.getTitle());
            // Duration is the MediaStore DURATION value in milliseconds, the same unit
            // formatDuration receives from the player.
            viewHolder.sizeView.setText(String.format(getString(R.string.label_file_size), VideoChooserActivity.formatFileSize(currentVideo.getSize())));
            viewHolder.durationView.setText(MediaUtils.formatDuration(currentVideo.getDuration().intValue()));


            if (outputType == 0) {
                viewHolder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(MediaListFragment.this)
                        .load(currentVideo.getPath())
                        .apply(new RequestOptions().placeholder(R.drawable.ic_empty_video).centerCrop())
                        .into(viewHolder.thumbView);
            } else if (outputType == 1) {
                viewHolder.thumbView.setScaleType(ImageView.ScaleType.CENTER);
                viewHolder.thumbView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_audio_mp3));
            }

            return convertView;
        }
    }


    /**
     * Queries the table for the output type with DATA LIKE ? AND (TITLE LIKE ? OR ALBUM LIKE ? OR
     * ARTIST LIKE ?). With folder F and filter rock, the bound values are F% and then %rock% three
     * times. Errors are caught and shown as a toast, and the finally block always updates the
     * empty view and notifies the adapter.
     */
    public void loadVideos(String filter, String order) {
        Cursor videoCursor = null;
        try {
            String pathClause = AudioColumns.DATA + " LIKE ?";
            String searchClause = AudioColumns.TITLE + " LIKE ?" +
                    " OR " + AudioColumns.ALBUM + " LIKE ?" +
                    " OR " + AudioColumns.ARTIST + " LIKE ?";

            String queryFilter = pathClause + " AND (" + searchClause + ")";

            String pattern = "%" + filter + "%";
            // Values bind in placeholder order: the folder prefix first, then the filter pattern
            // for title, album and artist.
            String[] selectionArgs = new String[]{folderPath + "%", pattern, pattern, pattern};

            Uri queryUri = null;

            if (outputType == 0) {
                queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (outputType == 1) {
                queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }

            String[] projection = new String[]{
                    AudioColumns._ID,
                    AudioColumns.DATA,
                    AudioColumns.DISPLAY_NAME,
                    AudioColumns.SIZE,
                    AudioColumns.DURATION};

            videoCursor = resolver.query(queryUri, projection, queryFilter, selectionArgs, order);

            // Hidden before loading; updateEmptyView in the finally block shows it again if the
            // list ends up empty.
            emptyView.setVisibility(View.GONE);
            videos.clear();


            VideoModel model;

            if (videoCursor != null && videoCursor.moveToFirst()) {
                do {
                    String filePath = videoCursor.getString(videoCursor.getColumnIndex(AudioColumns.DATA));
                    Integer id = videoCursor.getInt(videoCursor.getColumnIndex(AudioColumns._ID));
                    // DISPLAY_NAME, the file name, is used as the row title.
                    String title = videoCursor.getString(videoCursor.getColumnIndex(AudioColumns.DISPLAY_NAME));
                    Long size = videoCursor.getLong(videoCursor.getColumnIndex(AudioColumns.SIZE));
                    Integer duration = videoCursor.getInt(videoCursor.getColumnIndex(AudioColumns.DURATION));

                    model = new VideoModel(
                            id,
                            title,
                            filePath,
                            size,
                            duration,
                            true);

                    videos.add(model);
                }
                while (videoCursor.moveToNext());
            }
            videoCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            MediaUtils.showToast(getActivity(), getResources().getString(R.string.msg_error_retrieve_video));
        } finally {
            updateEmptyView();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only shows the empty view; loadVideos hides it again before each load.
     */
    private void updateEmptyView() {
        if (videos.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort_title:
                // Each sort choice posts a reload with a new ORDER BY; the title sort uses COLLATE
                // LOCALIZED for locale-aware ordering.
                setSortOrder(AudioColumns.TITLE + " COLLATE LOCALIZED ASC");
                break;
            case R.id.action_sort_date:
                setSortOrder(AudioColumns.DATE_ADDED + " DESC");
                break;
            case R.id.action_sort_album:
                setSortOrder(AudioColumns.ALBUM + " ASC");
                break;
            case R.id.action_sort_artist:
                setSortOrder(AudioColumns.ARTIST + " ASC");
                break;
            case R.id.action_sort_duration:
                setSortOrder(AudioColumns.DURATION + " ASC");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After confirmation the file is deleted from disk, the item leaves the list and its
     * MediaStore entry is removed. deleteMediaByPath is told whether this list is audio.
     */
    public void deleteVideo(final VideoModel video) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_delete_confirm)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MediaUtils.deleteFile(video.getPath());
                        videos.remove(video);
                        MediaUtils.deleteMediaByPath(getActivity(), video.getPath(), outputType == 1);
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
    }


    @Override
    public boolean onQueryTextChange(String newText) {
        // Skips the reload when both the old and the new text are empty, for example when an empty
        // search is cleared. Otherwise each change cancels the pending load and schedules a new
        // one 300 ms later, so typing abc quickly runs a single query for abc.
        if (!TextUtils.isEmpty(query) || !TextUtils.isEmpty(newText)) {
            query = newText;
            handler.removeCallbacks(loadTask);
            handler.postDelayed(loadTask, 300);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; results already follow
        // onQueryTextChange.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final VideoModel video = (VideoModel) adapter.getItem(position);
        showItemOptions(video);
    }

    /**
     * Dialog positions line up with icons and labels: 0 plays, 1 shares, and any other position
     * deletes.
     */
    public void showItemOptions(final VideoModel model) {
        final int[] icons = new int[]{
                R.drawable.ic_play_circle_outline,
                R.drawable.ic_share_grey_500_24dp,
                R.drawable.ic_delete};

        final String[] labels = new String[]{
                getActivity().getString(R.string.title_action_play),
                getActivity().getString(R.string.title_action_share),
                getActivity().getString(R.string.title_action_delete)};

        ArrayAdapter<String> optionAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_chooser, labels) {
            @SuppressLint("ViewHolder")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a fresh row for each position, without recycling, since the dialog has
                // only three entries.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_chooser, null);
                ImageView iconView = (ImageView) convertView.findViewById(R.id.home_image);
                TextView textView = (TextView) convertView.findViewById(R.id.home_text);
                iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), icons[position]));
                textView.setText(labels[position]);
                return convertView;
            }
        };

        new AlertDialog.Builder(getActivity())
                .setAdapter(optionAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {//Play
                            // Audio opens the in-app player dialog; video opens
                            // VideoViewerActivity.
                            if (outputType == 1) {
                                showPlayer((AppCompatActivity) getActivity(), model.getPath());
                            } else {
                                openViewer((AppCompatActivity) getActivity(), model.getPath());
                            }
                        } else if (which == 1) {//Share
                            shareMedia(getActivity(), model.getPath());
                        } else {//Delete
                            deleteVideo(model);
                        }
                    }
                })
                .create().show();
    }

    public static void openViewer(AppCompatActivity activity, String path) {
        Intent intent = new Intent(activity, VideoViewerActivity.class);
        intent.putExtra("com.elberio.cutter.path", path);
        activity.startActivity(intent);
    }

    /**
     * Shares a file URI with the MIME type derived from the path; any exception here shows an
     * error toast instead.
     */
    public static void shareMedia(Context context, String path) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(VideoChooserActivity.getMimeType(path));
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.title_share_with)));
        } catch (Exception e) {
            MediaUtils.showToast(context, context.getString(R.string.error_share));
        }
    }

    /**
     * Opens the file in another app with ACTION_VIEW and the MIME type derived from the path; any
     * exception shows an error toast.
     */
    public static void playExternally(Context context, String path) {
        try {
            Uri uri = Uri.fromFile(new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, VideoChooserActivity.getMimeType(path));
            context.startActivity(intent);
        } catch (Exception e) {
            MediaUtils.showToast(context, context.getString(R.string.error_play_video));
        }
    }

    /**
     * Removes any player already shown under the tag PlayerFragment in the same transaction that
     * shows the new one, so a second tap replaces the dialog rather than stacking it.
     * addToBackStack lets Back undo the transaction.
     */
    public static void showPlayer(AppCompatActivity activity, String path) {
        AudioPlayerFragment existingFragment = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (existingFragment != null) {
            ft.remove(existingFragment);
        }
        String backStateName = "PlayerFragment";
        AudioPlayerFragment playerFragment = AudioPlayerFragment.newInstance(path);
        ft.addToBackStack(null);
        playerFragment.show(ft, backStateName);
    }
}
