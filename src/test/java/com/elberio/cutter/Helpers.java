/*
 * Shared test plumbing: the app folder under Phone's storage root, deleting folders recursively,
 * making clips through Phone, and running the main looper. It also polls for toasts, queries
 * ffprobe and looks files up in the media store.
 */
package com.elberio.cutter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import com.elberio.phone.Phone;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** What the tests share: the app's folder on the stand-in phone, and waiting for the main thread. */
final class Helpers {
    static final File FOLDER = new File(Phone.storage(), "VCutter");

    /**
     * Deletes children before the folder itself, since File.delete does not remove a folder that
     * still has files in it. A missing file gives null children, and its failed delete is ignored.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    static File video(String name, int seconds, boolean sound) throws IOException {
        return Phone.makeVideo(new File(FOLDER, name), seconds, sound);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until a background task shows a toast, and gives its text. */
    static String awaitToast() throws InterruptedException {
        // Polls up to 2400 times at 25 ms, about 60 seconds in all. Each idle runs callbacks that
        // background work posted to the main thread. On timeout it gives null, which fails ok's
        // prefix check.
        for (int i = 0; i < 2400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** ffprobe's value of one entry, such as format=duration or stream=codec_type. */
    static String probe(File file, String entry) throws IOException {
        // With csv=p=0 the output is the values alone, separated by commas, one line per section.
        // For example, stream=width,height gives "320,240". trim drops the trailing newline.
        return Phone.run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "csv=p=0",
                file.getAbsolutePath()).trim();
    }

    /** The media store's id of an indexed video, or -1. */
    static long videoId(Context context, File file) {
        // Matches on _data, which Phone.scan fills with the absolute path.
        try (Cursor rows = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ?", new String[]{file.getAbsolutePath()}, null)) {
            return rows.moveToFirst() ? rows.getLong(0) : -1;
        }
    }
}
