/*
 * Static helpers around the video tools: formatting and parsing times, resolving paths and file
 * names, creating output folders from the AppPreferences target path, keeping the MediaStore in
 * step after files change, converting between pixels and dp, and opening share and store screens.
 * MediaStore updates depend on API level: above 18 they use a scan broadcast or a direct row
 * delete, while at 18 and below refreshMediaMount sends a mount broadcast for the output folder
 * instead.
 */
package com.elberio.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.widget.Toast;

import com.elberio.cutter.R;
import com.elberio.cutter.model.VideoModel;

import java.io.File;

public class MediaUtils {

	/**
	 * Takes milliseconds and drops the remainder below a second; hours appear only when non-zero
	 * and are not padded. Example: 3725000 gives total 3725, hr 1, min 2, sec 5, so "1:02:05";
	 * 65000 gives "01:05"; anything under 1000, negatives included, gives "00:00".
	 */
	public static String formatDuration(long duration){
			String ret = "00:00";
			try{
				if(duration < 1000)
					ret = "00:00";//less than 1 sec
				else{
					long total = duration/1000;
					long hr = total/3600;
					long remain = total - hr*3600;
					long min = remain/60;
					remain = remain - min*60;
					long sec = remain;

					if(hr == 0)
						ret = padTwoDigits(min) + ":" + padTwoDigits(sec);
					else
						ret = hr + ":" + padTwoDigits(min) + ":" + padTwoDigits(sec);
				}
			}catch(Exception ex){

			}
			return ret;
		}
		public static String padTwoDigits(long number){
	    return (number < 10) ? "0" + number : number + "";
	}

	// Parses "hh:mm:ss" into seconds; 0 if the text is empty, has fewer than three parts or is invalid.
	public static int timeToSeconds(String time){
		int seconds = 0;
		try{
			String trimmed = time.trim();
			if(trimmed.length() != 0){
				String[] parts = trimmed.split(":");
				if(parts.length >= 3){
					int sec = Integer.parseInt(parts[2]);
					int hrSeconds = Integer.parseInt(parts[0]) * 60 * 60;
					seconds = Integer.parseInt(parts[1]) * 60 + hrSeconds + sec;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return seconds;
	}

	/**
	 * For a content URI the DATA column of the first row is read, and null is returned if there is
	 * no row; any other scheme returns the URI's path part; null input returns null.
	 */
	public static String getPathFromUri(Context c,Uri uri) {
		String path = null;
		if (uri == null) {
			path = null;
		}
		else {
			if ("content".equals(uri.getScheme())) {
				Cursor cur = c.getContentResolver().query(uri, new String[] { Video.VideoColumns.DATA }, null, null, null);
				if (cur.moveToFirst())	path = cur.getString(0);
				cur.close();
			} else {
				path = uri.getPath();
			}
		}
		return path;
	}


	/**
	 * On any API level only one branch acts: above 18 a scan broadcast is sent here, and
	 * refreshMediaMount only sends its mount broadcast at 18 and below.
	 */
	public static void scanFile(Context c, File file) {

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			c.sendBroadcast(intent);
		}

		refreshMediaMount(c);
	}

	public static  void showToast(Context context, String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Creates the target_path folder and any missing parents, then returns it.
	 */
	public static File getAppDirectory(Context context) {

		File f = null;

		f = new File(AppPreferences.getInstance(context).getTargetPath());

		if (!f.exists()) {
			f.mkdirs();
		}

		return f;
	}


	public static File getSubDirectory(Context context, String dirName) {


		File f = new File(AppPreferences.getInstance(context).getTargetPath(), dirName);

		if (!f.exists()) {
			f.mkdirs();
		}

		return f;
	}

	/**
	 * Returns the text after the first start and before the next end; "" when either is not found.
	 * Example: "a[b]c" with "[" and "]" gives "b".
	 */
	public static  String substringBetween(String original, String start, String end){

		String ret = "";
		int startIndex = original.indexOf(start,0);

		if(startIndex >= 0){
			int firstIndex = startIndex + start.length();
			int endIndex = original.indexOf(end,firstIndex);

			if(endIndex > 0){
				ret = original.substring(firstIndex,endIndex);
			}
		}

		return ret;
	}


	/**
     * Gets the extension of a file name, like "png" or "jpg".
     *
     * @param path
     * @return Extension without the dot("."); "" if there is no extension.
     */
    public static String getExtension(String path) {
        String ext = "";
        int i = path.lastIndexOf(".");

        // i > 0 leaves a name that starts with its only dot, such as ".nomedia", without an
        // extension, and the upper bound rejects a trailing dot. Example: "clip.mp4" gives "mp4".
        if (i > 0 && i < path.length() - 1) {
            ext = path.substring(i + 1);
        }
        return ext;
    }

	public static  String removeExtension(String path){

        String ret = path;
		try{
			int dotPos = path.lastIndexOf(".");
			if (dotPos > 0) {
				ret = path.substring(0, dotPos);
			}
		}catch(Exception ex){

		}
        return ret;
    }

    
    public static  String getFileNameWithoutExtension(String path){
    
     	String ret = "";
     	try{
		   int filenamePos =  path.lastIndexOf(File.separator);
		   // Returns "" when the path has no separator; "movies/clip.mp4" gives "clip".
		   if(filenamePos != -1){
		    	ret = path.substring(filenamePos + 1);
		     	ret = removeExtension(ret);
		   }
     	}catch(Exception ex){
     	}
 	return ret;
    }

	public static String getFileName(String path){
		return new File(path).getName();
	}


	public static  void refreshMediaMount(Context context) {
		// Acts only at API 18 and below; on newer levels it does nothing, and callers rely on the
		// scan broadcast or the MediaStore delete.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + AppPreferences.getInstance(context).getTargetPath())));
    }


    public static  boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

	public static  int pxToDp(Context context, int px){
		Resources r = context.getResources();
		// The cast truncates: at density 2.0, 45 px gives 22 dp.
		return (int)(px / r.getDisplayMetrics().density);
	}

	public static  int dpToPx(Context context, int dp){
		Resources r = context.getResources();
		// Truncates like pxToDp: at density 1.5, 3 dp gives 4 px.
		return  (int)(dp * r.getDisplayMetrics().density) ;
	}

	public static void shareApp(Context context) {

		try
		{
			// Shares a plain-text store page address built from the package name through a
			// chooser; if no activity can take it, nothing happens.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
			intent.setType("text/plain");
			Intent chooser = Intent.createChooser(intent,context.getString(R.string.title_share_with));
			context.startActivity(chooser);
		}
		catch(ActivityNotFoundException ex)
		{
		}
	}

	public static void openAppPage(Context context, String appPackage) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			// Tries the market: scheme first and falls back to the web store page when no app
			// handles it.
			intent.setData(Uri.parse("market://details?id=" + appPackage));
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
			context.startActivity(intent);
		}
	}


	public static void openPublisherPage(Context c) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String id =  c.getString(R.string.publisher_name);

		// Same fallback as openAppPage, searching by the publisher name from resources, but any
		// exception switches to the web page.
		try {
			intent.setData(Uri.parse("market://search?q=pub:" + id));
			c.startActivity(intent);
		} catch (Exception ex) {
			intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + id));
			c.startActivity(intent);
		}
	}

	public static void deleteFile(String path) {
		File f = new File(path);
		if(f.exists())
			f.delete();
	}

	/**
	 * Deletes the file, then removes its MediaStore images row above API 18, or sends a mount
	 * broadcast otherwise.
	 */
	public static void deleteImageByPath(Context c, String path){

		deleteFile(path);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			c.getContentResolver().delete(Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{path});
		}else{
			refreshMediaMount(c);
		}
	}

	/**
	 * Only updates the MediaStore (audio or video table, chosen by isAudio) or sends a mount
	 * broadcast; the file itself is not deleted here.
	 */
	public static void deleteMediaByPath(Context c, String path, boolean isAudio){

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if(isAudio){
				c.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			}else{
				c.getContentResolver().delete(Video.Media.EXTERNAL_CONTENT_URI, Video.VideoColumns.DATA + "=?", new String[]{path});
			}
		}else{
			refreshMediaMount(c);
		}
	}


	/**
	 * Looks up the MediaStore video row whose DATA equals path and builds a VideoModel, probing
	 * the file for audio with hasAudioTrack; returns null when no row matches or the query throws.
	 */
	public static VideoModel getVideoModelByPath(Context c,String path){

		Cursor cursor = null;
		VideoModel item = null;

		try{
			Uri videoUri = Video.Media.EXTERNAL_CONTENT_URI;
			String[] proj = { Video.Media._ID, Video.Media.DATA, Video.Media.DISPLAY_NAME, Video.Media.SIZE, Video.Media.DURATION  };
			String selection = MediaStore.Video.Media.DATA + " = ?";
			cursor = c.getContentResolver().query(videoUri, proj, selection, new String[]{path}, null);

			if (cursor.moveToFirst()){

				String fetchedPath = cursor.getString(cursor.getColumnIndex(Video.Media.DATA));
				Integer videoId = cursor.getInt(cursor.getColumnIndex(Video.Media._ID));
				String fileName = cursor.getString(cursor.getColumnIndex(Video.Media.DISPLAY_NAME));
				Long fileSize = cursor.getLong(cursor.getColumnIndex(Video.Media.SIZE));
				Integer duration = cursor.getInt(cursor.getColumnIndex(Video.Media.DURATION));

				item = new VideoModel(videoId,fileName,fetchedPath,fileSize,duration,FfmpegCommands.hasAudioTrack(fetchedPath));
			}

			cursor.close();
		}
		catch (Exception e){
			if(cursor != null)
				cursor.close();
		}finally{
			if(cursor != null)
				cursor.close();
		}

		return item;

	}

}
