/*
 * Checks MediaUtils, EncodeProfile and FfmpegCommands without running ffmpeg: each test feeds
 * fixed inputs and compares the strings or arrays that come back. The speed and merge tests also
 * read FfmpegCommands.totalDurationSeconds, a static value set by the last build call, so each of
 * those checks must follow its own build call. The last test inflates the dialog layouts and
 * compares their spinner entries with what the parsing and indexing code expects.
 */
package com.elberio.cutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import com.elberio.cutter.model.VideoModel;
import com.elberio.utils.EncodeProfile;
import com.elberio.utils.FfmpegCommands;
import com.elberio.utils.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;
import java.util.List;

/** The rules that the edits and lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static String joined(String[] args) {
        // Removes only the first "-threads N " so that the expected strings need no fixed thread
        // count. For example, "-threads 4 -i a" becomes "-i a".
        return String.join(" ", args).replaceFirst("-threads \\d+ ", "");
    }

    @Test
    public void timesAndNames() {
        // Milliseconds are cut down, not rounded, so 999 ms is "00:00" and 65_999 ms is "01:05".
        // Hours appear only when there are any: 3_725_400 ms is 1 h 2 min 5.4 s, "1:02:05".
        assertEquals("00:00", MediaUtils.formatDuration(999));
        assertEquals("01:05", MediaUtils.formatDuration(65_999));
        assertEquals("1:02:05", MediaUtils.formatDuration(3_725_400));
        // Spaces are trimmed, and 1*3600 + 2*60 + 3 = 3723. Two fields or a field that is not a
        // number give 0.
        assertEquals(3723, MediaUtils.timeToSeconds(" 01:02:03 "));
        assertEquals(0, MediaUtils.timeToSeconds("02:03"));
        assertEquals(0, MediaUtils.timeToSeconds("aa:02:03"));
        // A name that starts with a dot has no extension, and a dot in a folder name does not
        // count.
        assertEquals("", MediaUtils.getExtension(".hidden"));
        assertEquals("mp4", MediaUtils.getExtension("/a.b/clip.mp4"));
        // Only the last extension is removed.
        assertEquals("clip.v2", MediaUtils.getFileNameWithoutExtension("/x/clip.v2.mp4"));
        assertEquals("b", MediaUtils.substringBetween("[b]", "[", "]"));
    }

    @Test
    public void profilesAndFilters() {
        // The two-int constructor fills height and both bitrates, while the (int, boolean)
        // constructor below sets a quality value and leaves height null.
        EncodeProfile both = new EncodeProfile(0, 2);
        assertEquals("144", both.height);
        assertEquals("4096k", both.videoBitrate);
        assertEquals("128k", both.audioBitrate);
        EncodeProfile quality = new EncodeProfile(0, false);
        assertNull(quality.height);
        assertEquals("14", quality.videoQuality);
        assertEquals("320", new EncodeProfile(9, true).height);
        // "original" gives no filter at all. A size such as "480P" gives scale=-2:480, where -2
        // keeps the aspect ratio with an even width.
        assertNull(EncodeProfile.buildVideoFilter("original"));
        assertEquals(Arrays.asList("-vf", "scale=-2:480"), EncodeProfile.buildVideoFilter("480P"));
        // Indexes 0 to 10 give bitrates from 48k to 320k, and 11 to 20 give VBR quality 9 down to
        // 0. 21, one past the 21 entries of the MP3 spinner, falls back to 128k.
        assertArrayEquals(new String[]{"-b:a", "48k"}, EncodeProfile.getAudioArgs(0));
        assertArrayEquals(new String[]{"-b:a", "320k"}, EncodeProfile.getAudioArgs(10));
        assertArrayEquals(new String[]{"-q:a", "9"}, EncodeProfile.getAudioArgs(11));
        assertArrayEquals(new String[]{"-q:a", "0"}, EncodeProfile.getAudioArgs(20));
        assertArrayEquals(new String[]{"-b:a", "128k"}, EncodeProfile.getAudioArgs(21));
        // 180 degrees is two transposes and -2 is a vertical flip. An angle with no filter, such
        // as 45, gives "" rather than null.
        assertEquals("transpose=2,transpose=2", EncodeProfile.getRotateFilter(180));
        assertEquals("vflip", EncodeProfile.getRotateFilter(-2));
        assertEquals("", EncodeProfile.getRotateFilter(45));
        // Indexes 0 to 12 are the 13 effects of R.array.video_effects; 13 gives "".
        assertEquals("curves=preset=vintage", EncodeProfile.getEffectFilter(12));
        assertEquals("", EncodeProfile.getEffectFilter(13));
    }

    @Test
    public void trimAndScaleArguments() {
        // A stream-copy trim seeks before -i and gives a length with -t: 30 - 12.5 = 17.5.
        assertEquals("-ss 12.5 -i in.mp4 -t 17.5 -c copy -avoid_negative_ts 1 -y out.mp4",
                joined(FfmpegCommands.buildTrimArgs(12.5f, 30f, "in.mp4", "out.mp4", false)));
        // With the last argument true, the seek goes after -i and the end is given with -to,
        // followed by mpeg4 encoding.
        assertTrue(joined(FfmpegCommands.buildTrimArgs(1f, 2f, "in.mp4", "out.mp4", true))
                .startsWith("-i in.mp4 -ss 1.0 -to 2.0 -c:v mpeg4"));
        // "Original" adds no scale filter; the GIF is written at 10 frames per second.
        assertEquals("-i in.mp4 -ss 0.0 -to 1.0 -r 10 -y out.gif",
                joined(FfmpegCommands.buildTrimWithFilterArgs(0f, 1f, "Original", "in.mp4", "out.gif")));
        // Size index 3 gives 480, the fourth picture size. Effect 5 adds negate=1 after the scale,
        // and effect 0 adds nothing.
        assertTrue(joined(FfmpegCommands.buildScaleEffectArgs("in", "out", 3, 1, 5)).contains("-vf scale=-1:480,negate=1 "));
        assertTrue(joined(FfmpegCommands.buildScaleEffectArgs("in", "out", 3, 1, 0)).contains("-vf scale=-1:480 "));
    }

    @Test
    public void speedArguments() {
        // in.mp4 does not exist: the builder learns about sound only from the retriever, so this
        // entry makes it add the audio chain.
        ShadowMediaMetadataRetriever.addMetadata("in.mp4", MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        String both = joined(FfmpegCommands.buildSpeedArgs(4, false, true, true, 60, "in.mp4", "out.mp4", 1));
        // 4x faster: PTS times 1/4 = 0.25, and tempo 2.0 * 2.0 = 4 as two chained atempo filters.
        assertTrue(both, both.startsWith("-i in.mp4 -filter_complex [0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0,atempo=2.0[a] -map [v] -map [a]"));
        // 60 / 4 = 15 seconds.
        assertEquals(15, FfmpegCommands.totalDurationSeconds);
        String slow = joined(FfmpegCommands.buildSpeedArgs(2, true, true, false, 10, "in.mp4", "out.mp4", 0));
        // 2x slower with audio switched off: PTS times 2.0 and -an. 10 * 2 = 20 seconds.
        assertTrue(slow, slow.startsWith("-i in.mp4 -filter_complex [0:v]setpts=2.0*PTS[v] -map [v] -an"));
        assertEquals(20, FfmpegCommands.totalDurationSeconds);
        String six = joined(FfmpegCommands.buildSpeedArgs(6, false, false, true, 60, "in.mp4", "out.mp4", 0));
        // 2.0 * 2.0 * 1.5 = 6, split into atempo steps.
        assertTrue(six, six.contains("[0:a]atempo=2.0,atempo=2.0,atempo=1.5[a]"));
        // A file without a sound track (this one is not even there) gives nothing to scale.
        assertNull(FfmpegCommands.buildSpeedArgs(2, false, false, true, 10, "none.mp4", "out.mp4", 0));
    }

    @Test
    public void mergeArguments() {
        // The second video has false as its last argument. It gets a silent anullsrc track, [a1],
        // in place of sound, while the first keeps its own 0:a.
        List<VideoModel> videos = Arrays.asList(new VideoModel(1, "a", "a.mp4", 1L, 1500, true),
                new VideoModel(2, "b", "b.mp4", 1L, 2500, false));
        String merge = joined(FfmpegCommands.buildMergeArgs(videos, "out.mp4", 3, 1));
        assertTrue(merge, merge.startsWith("-i a.mp4 -i b.mp4 -filter_complex anullsrc,atrim=duration=1[a1];pad="));
        assertTrue(merge, merge.contains("scale=853:480,"));
        assertTrue(merge, merge.contains("[v0][0:a][v1][a1]concat=n=2:v=1:a=1[v][a] -map [v] -map [a]"));
        assertEquals(3, FfmpegCommands.totalDurationSeconds);
    }

    private static String entries(int layout, int spinner) {
        // The layouts use AppCompat widgets, such as the SwitchCompat in dialog_speed, so they are
        // inflated under an AppCompat theme.
        View view = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_AppCompat)).inflate(layout, null);
        Spinner entries = view.findViewById(spinner);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < entries.getCount(); i++) {
            // Joins the entries with "|", for example "2x|4x".
            text.append(i > 0 ? "|" : "").append(entries.getItemAtPosition(i));
        }
        return text.toString();
    }

    /** Each spinner's entries are what its dialog and EncodeProfile parse or index. */
    @Test
    public void spinnerEntriesMatchThePresets() {
        assertEquals("2x|4x", entries(R.layout.dialog_speed, R.id.spnSpeed));
        for (int layout : new int[]{R.layout.dialog_speed, R.layout.dialog_effect, R.layout.dialog_merge}) {
            assertEquals(3, entries(layout, R.id.spnQuality).split("\\|").length);
        }
        for (int layout : new int[]{R.layout.dialog_effect, R.layout.dialog_merge}) {
            assertEquals("144p|240p|320p|480p|576p|720p|1080p", entries(layout, R.id.spnPictureSize));
        }
        for (String sizes : new String[]{entries(R.layout.dialog_conv_gif, R.id.spnSize),
                entries(R.layout.dialog_frame_setting, R.id.spnPictureSize)}) {
            // In the GIF and frame-setting lists, every entry after "Original" must be a size that
            // buildVideoFilter turns into a scale=-2:N filter.
            String[] items = sizes.split("\\|");
            assertTrue(sizes, items.length >= 5 && items[0].equals("Original"));
            for (int i = 1; i < items.length; i++) {
                assertTrue(items[i], EncodeProfile.buildVideoFilter(items[i]).get(1).matches("scale=-2:\\d+"));
            }
        }
        // 21 entries match getAudioArgs' indexes 0 to 20.
        assertEquals(21, entries(R.layout.dialog_extract_mp3, R.id.spnBitrate).split("\\|").length);
        assertEquals(13, RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.video_effects).length);
    }
}
