/*
 * Keeps user settings (output folder, open count, rated flag, frame effect and frame size) in one
 * private SharedPreferences file, reached through a lazily created single instance. Setters write
 * with commit(), which blocks until the value is stored, and getters return a fixed default when
 * the key is absent.
 */
package com.elberio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class AppPreferences {

	public static final String storageRoot  = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Output folder used until target_path has been set.
	 */
	private static final String defaultTargetPath = storageRoot + File.separator + "VCutter";


	private static AppPreferences instance = null;
	private static SharedPreferences prefs = null;

    /**
     * Only the first call's context is used to open the preferences; later calls return the same
     * instance whatever context is passed.
     */
    public static AppPreferences getInstance(Context context) {
        if(instance == null){
            instance = new AppPreferences();

            prefs = context.getSharedPreferences("videocutter_user_pref", Context.MODE_PRIVATE);

        }
        return instance;
    }

	public String getTargetPath(){
		return prefs.getString("target_path", defaultTargetPath);
	}

	public void setOpenCount(int count){
		prefs.edit().putInt("openCount",count).commit();
	}

	
	public void setTargetPath(String targetPath){
		prefs.edit().putString("target_path", targetPath).commit();
	}
	
	public void setRated(boolean isRated){
		prefs.edit().putBoolean("isRated", isRated).commit();
	}

	public int getOpenCount() {
		return prefs.getInt("openCount",1);
	}

	public void setFrameEffect(int effect) {
		prefs.edit().putInt("frameEffect",effect).commit();
	}

	public void setFrameSize(String size){
		prefs.edit().putString("frameSize",size).commit();
	}

	public boolean isRated() {
		return prefs.getBoolean("isRated", false);
	}

	public String getFrameSize() {
		return prefs.getString("frameSize","Original");
	}
	public int getFrameEffect() {
		return prefs.getInt("frameEffect",0);
	}

}
