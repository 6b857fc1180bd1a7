package com.elberio.cutter;

import static com.elberio.cutter.Helpers.FOLDER;
import static com.elberio.cutter.Helpers.awaitToast;
import static com.elberio.cutter.Helpers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elberio.cutter.fragment.AudioPlayerFragment;
import com.elberio.cutter.fragment.ExtractedFilesFragment;
import com.elberio.cutter.fragment.MediaListFragment;
import com.elberio.cutter.model.VideoModel;
import com.elberio.phone.Phone;
import com.elberio.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The main window: its four lists, the item actions, opening a video and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest {
    private VideoChooserActivity activity;

    @Before
    public void setUp() throws Exception {
        Helpers.deleteTree(FOLDER);
        Helpers.video("Beach.mp4", 1, true);
        Helpers.video("Alps.mp4", 2, false);
        Phone.makeVideo(new File(Phone.storage(), "DCIM/Elsewhere.mp4"), 1, true);
        Phone.make(new File(FOLDER, "ExtAudio/Tone.mp3"), "-f", "lavfi", "-i", "sine=duration=6");
        for (String picture : new String[]{"ExtImage/One.jpg", "ExtImage/Two.jpg", "Gif/Card.gif"}) {
            Phone.make(new File(FOLDER, picture), "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5:duration=1", "-frames:v", "1");
        }
        Phone.start();
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setOpenCount(1);
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setRated(false);
    }

    private void start() {
        activity = Robolectric.buildActivity(VideoChooserActivity.class).setup().get();
        idle();
    }

    private Fragment page(int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((VideoModel) list.getAdapter().getItem(i)).getTitle()).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void videoListListsSearchesAndSorts() {
        start();
        ListView list = page(0).getView().findViewById(R.id.page_video_list);
        shadowOf(activity).clickMenuItem(R.id.action_sort_title);
        idle();
        assertEquals("Alps.mp4 Beach.mp4", titles(list));
        shadowOf(activity).clickMenuItem(R.id.action_sort_duration);
        idle();
        assertEquals("Beach.mp4 Alps.mp4", titles(list));
        TextView size = list.getChildAt(0).findViewById(R.id.txtFileSize);
        assertTrue(size.getText().toString(), size.getText().toString().matches("Size: \\d+\\.\\d KB"));

        ((MediaListFragment) page(0)).onQueryTextChange("alp");
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("Alps.mp4", titles(list));
        ((MediaListFragment) page(0)).onQueryTextChange("nothing");
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(android.view.View.VISIBLE, page(0).getView().findViewById(R.id.txtMsg).getVisibility());
    }

    @Test
    public void itemPlaysSharesAndDeletes() {
        start();
        ListView list = page(0).getView().findViewById(R.id.page_video_list);
        shadowOf(activity).clickMenuItem(R.id.action_sort_title);
        idle();
        String alps = ((VideoModel) list.getAdapter().getItem(0)).getPath();

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(alps, play.getStringExtra("com.elberio.cutter.path"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        assertEquals(Uri.fromFile(new File(alps)), share.getParcelableExtra(Intent.EXTRA_STREAM));

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(alps).exists());
        assertEquals("Beach.mp4", titles(list));
        assertEquals(-1, Helpers.videoId(activity, new File(alps)));
    }

    @Test
    public void audioListPlays() {
        start();
        ListView list = page(1).getView().findViewById(R.id.page_video_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        AudioPlayerFragment player = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
        android.view.View view = player.getView();
        assertEquals("Tone.mp3", ((TextView) view.findViewById(R.id.txtAudioName)).getText().toString());
        assertEquals("00:06", ((TextView) view.findViewById(R.id.txtDuration)).getText().toString());

        view.findViewById(R.id.imgPlayPause).performClick();
        SeekBar seekBar = view.findViewById(R.id.seekbarMp3);
        seekBar.setProgress(0);
        player.onStopTrackingTouch(seekBar);
        idle();
        view.findViewById(R.id.imgForward).performClick();
        assertEquals(2000, seekBar.getProgress());
        assertEquals("00:02", ((TextView) view.findViewById(R.id.txtStartTime)).getText().toString());
        idle();
        view.findViewById(R.id.imgForward).performClick();
        idle();
        view.findViewById(R.id.imgBackward).performClick();
        assertEquals(2000, seekBar.getProgress());
        seekBar.setProgress(5000);
        player.onStopTrackingTouch(seekBar);
        idle();
        view.findViewById(R.id.imgPlayPause).performClick();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("00:05", ((TextView) view.findViewById(R.id.txtStartTime)).getText().toString());
        player.dismiss();

        String tone = ((VideoModel) list.getAdapter().getItem(0)).getPath();
        ShadowMediaPlayer.addException(DataSource.toDataSource(tone), new IOException("unreadable"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("Cannot play this file", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment"));
    }

    @Test
    public void gridsListOpenAndDelete() throws Exception {
        start();
        GridView gifs = page(3).getView().findViewById(R.id.gridImage);
        assertEquals("Card.gif", new File((String) gifs.getAdapter().getItem(0)).getName());
        assertEquals(1, gifs.getAdapter().getCount());

        ExtractedFilesFragment pictures = (ExtractedFilesFragment) page(2);
        GridView grid = pictures.getView().findViewById(R.id.gridImage);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        String first = (String) grid.getAdapter().getItem(0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(android.view.View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imgIndicator).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        pictures.confirmDeleteSelected();
        List<Runnable> deletion = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(deletion::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Thread background = new Thread(deletion.get(0));
        background.start();
        background.join();
        assertFalse(new File(first).exists());
        // The grid's list changes on the main thread only, with the grid told of it.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Deleted", awaitToast());
        assertEquals(1, grid.getAdapter().getCount());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        page(2);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        assertEquals(0, ((GridView) page(2).getView().findViewById(R.id.gridImage)).getAdapter().getCount());
    }

    @Test
    public void opensAVideoFromThePhone() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_open_video);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", pick.getType());
        File elsewhere = new File(Phone.storage(), "DCIM/Elsewhere.mp4");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Helpers.videoId(activity, elsewhere))));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(elsewhere.getAbsolutePath(), play.getStringExtra("com.elberio.cutter.path"));
    }

    @Test
    public void ratingPromptButtons() {
        AppPreferences preferences = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.setOpenCount(VideoChooserActivity.RATING_OPEN_COUNT - 2);
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, preferences.getOpenCount());
        assertFalse(preferences.isRated());

        preferences.setOpenCount(VideoChooserActivity.RATING_OPEN_COUNT);
        start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(preferences.isRated());
        assertNull(shadowOf(activity).getNextStartedActivity());

        preferences.setRated(false);
        start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(preferences.isRated());
        assertEquals("market://details?id=com.elberio.cutter",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
