/*
 * Stand-in for the parts of a phone that Robolectric lacks, for the tests and the start command
 * (test class path only): mounted external storage, the media store (MediaStoreProvider), and the
 * media scanner, which indexes a file when the app broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE and
 * every file on storage when the phone starts. The scanner reads each file with FFmpeg 4.4's ffprobe
 * and tells Robolectric's MediaPlayer and MediaMetadataRetriever what it found.
 */
package com.elberio.phone;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elberio.cutter.VideoChooserActivity;
import com.elberio.utils.AppPreferences;
import com.elberio.utils.MediaUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public final class Phone {
    private Phone() {
    }

    /**
     * The external storage folder as the app sees it.
     */
    public static File storage() {
        return new File(AppPreferences.storageRoot);
    }

    /**
     * Mounts storage, installs the media store and the scanner, and indexes the files on storage.
     */
    public static void start() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                try {
                    // Scans right away, on the main thread, inside onReceive, unlike the platform
                    // scanner, which hands the file to a background service. A failed ffprobe
                    // throws here instead of skipping the file.
                    scan(c, new File(intent.getData().getPath()));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, filter);
        scanTree(context, storage());
    }

    private static void scanTree(Context context, File file) throws IOException {
        File[] children = file.listFiles();
        if (children == null) {
            scan(context, file);
            return;
        }
        for (File child : children) {
            scanTree(context, child);
        }
    }

    /**
     * Indexes one media file; other files are left alone.
     */
    public static void scan(Context context, File file) throws IOException {
        String name = file.getName();
        String type = VideoChooserActivity.getMimeType(name);
        Uri table = type.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : null;
        if (table == null || !file.isFile()) {
            return;
        }
        Map<String, String> probe = probe(file);
        String path = file.getAbsolutePath();
        long durationMs = (long) (Double.parseDouble(probe.getOrDefault("duration", "0").replace("N/A", "0")) * 1000);
        String title = probe.get("TAG:title");

        // Writes only these columns, leaving out ones the platform scanner fills, such as
        // mime_type, width and height.
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("title", title != null ? title : MediaUtils.removeExtension(name));
        values.put("album", probe.get("TAG:album"));
        values.put("artist", probe.get("TAG:artist"));
        values.put("_size", file.length());
        values.put("duration", durationMs);
        values.put("date_added", System.currentTimeMillis() / 1000);
        context.getContentResolver().insert(table, values);

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
        // The retriever learns only the duration, whether there is sound, and the title. Keys such
        // as width, height or rotation read as null under Robolectric, where the platform
        // retriever would read them from the file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        if (probe.containsKey("codec_type=audio")) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
        if (title != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        }
    }

    /**
     * ffprobe's duration and tags of the container, and a "codec_type=..." key for each kind of
     * stream.
     */
    private static Map<String, String> probe(File file) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        for (String line : run("ffprobe", "-v", "error", "-show_entries",
                "format=duration:format_tags=title,album,artist:stream=codec_type", "-of", "default=nw=1",
                file.getAbsolutePath()).split("\n")) {
            int eq = line.indexOf('=');
            if (line.startsWith("codec_type=")) {
                result.put(line, "");
            } else if (eq > 0) {
                result.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return result;
    }

    /**
     * Runs a program and gives its standard output; a non-zero exit throws.
     */
    public static String run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = reader.readLine()) != null; ) {
            out.append(line).append('\n');
        }
        try {
            if (process.waitFor() != 0) {
                throw new IOException(String.join(" ", command) + " failed");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out.toString();
    }

    /**
     * Makes a media file with ffmpeg from the given input arguments (lavfi sources, say).
     */
    public static File make(File file, String... inputs) throws IOException {
        file.getParentFile().mkdirs();
        String[] command = new String[inputs.length + 5];
        command[0] = "ffmpeg";
        command[1] = "-v";
        command[2] = "error";
        System.arraycopy(inputs, 0, command, 3, inputs.length);
        command[inputs.length + 3] = "-y";
        command[inputs.length + 4] = file.getAbsolutePath();
        run(command);
        return file;
    }

    /**
     * Makes a test-card video of the given length, with a tone when sound is true.
     */
    public static File makeVideo(File file, int seconds, boolean sound) throws IOException {
        String card = "testsrc=size=320x240:rate=15:duration=" + seconds;
        return sound ? make(file, "-f", "lavfi", "-i", card, "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-c:v", "mpeg4", "-c:a", "aac", "-shortest")
                : make(file, "-f", "lavfi", "-i", card, "-c:v", "mpeg4");
    }
}
