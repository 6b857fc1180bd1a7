/*
 * Drives VideoViewerActivity's edit menu end to end under Robolectric. Each test picks an edit
 * from the options menu and sets the dialog's widgets as a user would. It then presses OK and
 * checks the output file with ffprobe. setUp rebuilds the app folder, the clip, the media store
 * and the activity for every test, so no test sees another's files. The ok helper does the shared
 * work: it clears old toasts, presses OK, waits for the "Saved to " toast and turns its text into
 * the output file.
 */
package com.elberio.cutter;

import static com.elberio.cutter.Helpers.FOLDER;
import static com.elberio.cutter.Helpers.awaitToast;
import static com.elberio.cutter.Helpers.idle;
import static com.elberio.cutter.Helpers.probe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.elberio.cutter.fragment.ImagePreviewDialog;
import com.elberio.phone.Phone;
import com.elberio.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Each edit of the editor, through its dialog as a user fills it and the real ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * The 4-second, 320x240 clip with a tone, made afresh for each test; every edit reads it.
     */
    private File clip;
    private VideoViewerActivity editor;

    @Before
    public void setUp() throws Exception {
        // Wipes the folder first, because Phone.start indexes everything on storage and old
        // outputs such as Clip_trim.mp4 would still be there.
        Helpers.deleteTree(FOLDER);
        clip = Helpers.video("Clip.mp4", 4, true);
        // Runs after the clip exists, so the start-up scan indexes it and gives
        // MediaMetadataRetriever its duration before the activity reads the file.
        Phone.start();
        // setup() takes the activity through create, start and resume. The clip's path goes in
        // through the "com.elberio.cutter.path" extra.
        editor = Robolectric.buildActivity(VideoViewerActivity.class,
                new Intent().putExtra("com.elberio.cutter.path", clip.getAbsolutePath())).setup().get();
    }

    private AlertDialog open(int menuItem) {
        shadowOf(editor).clickMenuItem(menuItem);
        // The dialog fragment is committed through the main looper, so without this idle the tag
        // lookup can find nothing.
        idle();
        // A menu item that shows no "EditDialog" fragment makes this throw rather than return
        // null.
        DialogFragment fragment = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("EditDialog");
        return (AlertDialog) fragment.getDialog();
    }

    /** Presses OK and waits for the edit; gives its output, which the media store must list. */
    private File ok(AlertDialog dialog) throws Exception {
        // awaitToast stops at the first toast that is there. In
        // changesSpeedOrRefusesWithNothingToScale the refusal toast is already shown, so without
        // this reset ok would read that toast and fail.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String toast = awaitToast();
        // The toast is the failure message, so a failed edit shows its own error text.
        assertTrue(toast, toast.startsWith("Saved to "));
        // The path follows the prefix: "Saved to X" gives the file X.
        File out = new File(toast.substring("Saved to ".length()));
        assertTrue(out.isFile());
        return out;
    }

    private static double seconds(File file) throws Exception {
        // ffprobe's csv output for format=duration is a single number of seconds, for example
        // "2.000000" gives 2.0.
        return Double.parseDouble(probe(file, "format=duration"));
    }

    /**
     * Sets the activity's own start and end fields, not the dialog's, in HH:MM:SS form; the trim,
     * GIF and MP3 edits cut to this range.
     */
    private void range(String start, String end) {
        ((EditText) editor.findViewById(R.id.editStart)).setText(start);
        ((EditText) editor.findViewById(R.id.editEnd)).setText(end);
    }

    @Test
    public void trims() throws Exception {
        // Before any edit, the end field shows the clip's full 4 seconds.
        assertEquals("00:00:04", ((EditText) editor.findViewById(R.id.editEnd)).getText().toString());
        range("00:00:01", "00:00:03");
        File out = ok(open(R.id.edit_trim));
        assertEquals(new File(FOLDER, "Clip_trim.mp4"), out);
        // The range 00:00:01 to 00:00:03 should give 3 - 1 = 2 seconds, within 0.2.
        assertEquals(2.0, seconds(out), 0.2);
        // A positive id shows that the output was broadcast for scanning and reached the media
        // store.
        assertTrue(Helpers.videoId(editor, out) > 0);
    }

    @Test
    public void convertsToGifThenSharesAndDeletesIt() throws Exception {
        range("00:00:00", "00:00:01");
        File gif = ok(open(R.id.edit_gif));
        // GIFs go to a Gif subfolder under the clip's base name, with no "_trim" suffix.
        assertEquals(new File(FOLDER, "Gif/Clip.gif"), gif);
        assertEquals("gif", probe(gif, "format=format_name"));
        // Each side is twice that of the 320x240 clip.
        assertEquals("640,480", probe(gif, "stream=width,height"));

        // A saved GIF also opens the ImagePreview fragment, which the share and delete buttons
        // below belong to.
        ImagePreviewDialog preview = (ImagePreviewDialog) editor.getSupportFragmentManager().findFragmentByTag("ImagePreview");
        preview.getView().findViewById(R.id.ibShare).performClick();
        // The started activity is a chooser, and the share intent itself travels in its
        // EXTRA_INTENT.
        Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", share.getType());
        // Deleting asks for confirmation in an AppCompat AlertDialog, not a framework one like the
        // edit dialogs, so the cast on the next line uses the support class.
        preview.getView().findViewById(R.id.ibDelete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the deletion and the dismissal of the preview run on the main thread before they
        // are checked.
        idle();
        assertFalse(gif.exists());
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("ImagePreview"));
    }

    @Test
    public void rotates() throws Exception {
        AlertDialog dialog = open(R.id.edit_rotate);
        dialog.findViewById(R.id.rdo90).performClick();
        // A 90-degree turn swaps the sides, so 320x240 becomes 240x320.
        assertEquals("240,320", probe(ok(dialog), "stream=width,height"));
    }

    @Test
    public void changesSpeedOrRefusesWithNothingToScale() throws Exception {
        AlertDialog dialog = open(R.id.edit_speed);
        SwitchCompat video = dialog.findViewById(R.id.switchVideo);
        SwitchCompat audio = dialog.findViewById(R.id.switchAudio);
        video.setChecked(false);
        audio.setChecked(false);
        // With both switches off, OK only shows the refusal toast and keeps the dialog open, so
        // the same dialog is used again below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Choose video, audio or both", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        video.setChecked(true);
        audio.setChecked(true);
        // With the defaults, the 4-second clip comes out at 2 seconds, which matches the first
        // speed entry, "2x".
        assertEquals(2.0, seconds(ok(dialog)), 0.2);

        // Turning switchSpeed off slows the clip instead, so 4 seconds becomes 8. The second
        // output is named "Slow", apart from the first.
        dialog = open(R.id.edit_speed);
        ((SwitchCompat) dialog.findViewById(R.id.switchSpeed)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.editFilename)).setText("Slow");
        assertEquals(8.0, seconds(ok(dialog)), 0.3);
    }

    @Test
    public void mutes() throws Exception {
        // The csv output has one codec_type line per stream, so a lone "video" means the audio
        // stream was dropped.
        assertEquals("video", probe(ok(open(R.id.edit_mute)), "stream=codec_type"));
    }

    @Test
    public void extractsMp3() throws Exception {
        range("00:00:00", "00:00:02");
        File mp3 = ok(open(R.id.edit_mp3));
        // MP3s go to the ExtAudio subfolder, and their length follows the 0 to 2 second range.
        assertEquals(new File(FOLDER, "ExtAudio/Clip.mp3"), mp3);
        assertEquals("mp3", probe(mp3, "format=format_name"));
        assertEquals(2.0, seconds(mp3), 0.2);
    }

    @Test
    public void givesAnEffect() throws Exception {
        AlertDialog dialog = open(R.id.edit_effect);
        LinearLayout effects = dialog.findViewById(R.id.effectChildLayout);
        effects.getChildAt(5).performClick();
        // Only one effect carries the mark, so choosing the sixth hides the mark on the first.
        assertEquals(View.GONE, effects.getChildAt(0).findViewById(R.id.imgMark).getVisibility());
        ((Spinner) dialog.findViewById(R.id.spnPictureSize)).setSelection(1);
        // Picture size position 1 is "240p". That scales the 320x240 clip to 320x240, and the
        // first line is the video stream's; the audio stream's line follows it.
        assertEquals("320,240", probe(ok(dialog), "stream=width,height").split("\n")[0]);
    }

    @Test
    public void mergesWithPickedVideos() throws Exception {
        // A 2-second clip with no sound. It is scanned by hand because it was made after
        // Phone.start, so the start-up scan missed it.
        File silent = Helpers.video("Silent.mp4", 2, false);
        Phone.scan(editor, silent);
        long id = Helpers.videoId(editor, silent);
        shadowOf(editor).clickMenuItem(R.id.edit_merge);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Merge first opens a multi-select picker instead of a dialog.
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        // The result carries the picked video's content URI, built from its media store id, in
        // ClipData, as multi-select pickers return it.
        picked.setClipData(ClipData.newRawUri("", ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, picked);
        // The result is handled on the main thread, and only then is the EditDialog shown.
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag("EditDialog")).getDialog();
        File merged = ok(dialog);
        // 4 + 2 = 6 seconds.
        assertEquals(6.0, seconds(merged), 0.3);
        // Both inputs come out at 853x480, which is 16:9 at 480 rows (480 * 16 / 9 = 853.3). An
        // audio stream is still there even though the second clip is silent.
        assertEquals("video,853,480\naudio", probe(merged, "stream=codec_type,width,height"));
    }

    @Test
    public void savesFrameSettings() {
        AlertDialog dialog = open(R.id.edit_frame_settings);
        ((LinearLayout) dialog.findViewById(R.id.effectChildLayout)).getChildAt(3).performClick();
        ((Spinner) dialog.findViewById(R.id.spnPictureSize)).setSelection(3);
        // This dialog only stores preferences and writes no file or toast, so OK is pressed
        // directly rather than through ok().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppPreferences preferences = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Effect index 3 and spinner position 3 are stored. Position 3 of this dialog's size list
        // reads "320P".
        assertEquals(3, preferences.getFrameEffect());
        assertEquals("320P", preferences.getFrameSize());

        // Reopening must load the stored settings back into the spinner and the effect marks.
        dialog = open(R.id.edit_frame_settings);
        assertEquals("320P", ((Spinner) dialog.findViewById(R.id.spnPictureSize)).getSelectedItem());
        LinearLayout effects = dialog.findViewById(R.id.effectChildLayout);
        assertEquals(View.VISIBLE, effects.getChildAt(3).findViewById(R.id.imgMark).getVisibility());
        assertEquals(View.GONE, effects.getChildAt(0).findViewById(R.id.imgMark).getVisibility());
    }
}
