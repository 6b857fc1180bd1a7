/*
 * Turns numeric presets into ffmpeg option values held as strings, and supplies static helpers
 * that build filter strings and audio bitrate arguments. An instance holds one profile whose
 * public fields FfmpegCommands copies into its argument arrays. Preset numbers outside the listed
 * cases fall to a default branch instead of failing.
 */
package com.elberio.utils;

import java.util.ArrayList;
import java.util.List;

public class EncodeProfile {

	/**
	 * Fields stay null until a preset method sets them; which ones get set depends on the
	 * constructor used.
	 */
	public String videoBitrate;
	public String height;
	public String sampleRate;
	public String audioBitrate;
	public String videoQuality;
	public String frameRate;

	/**
	 * Resolution runs first, so the quality preset's videoBitrate and audioBitrate overwrite the
	 * resolution values. Example: (3, 2) gives height 480 and sampleRate 44100 from resolution,
	 * but videoBitrate 4096k and audioBitrate 128k from quality.
	 */
	public EncodeProfile(int resolutionPreset, int qualityPreset) {
		setResolutionPreset(resolutionPreset);
        setVideoQualityPreset(qualityPreset);
		
	}

    /**
     * Applies only one group: with isResolution false, height and sampleRate stay null; with true,
     * videoQuality and frameRate stay null.
     */
    public EncodeProfile(int index, boolean isResolution){
        if(isResolution) {
            setResolutionPreset(index);
        }else{
            setVideoQualityPreset(index);
        }
    }
	
	/**
	 * Sets videoBitrate, videoQuality (the value FfmpegCommands passes to -q:v), frameRate and
	 * audioBitrate; any preset other than 0, 1 or 2 takes the default branch with 2048k video.
	 */
	public void setVideoQualityPreset(int preset){
		switch(preset){
		case 0:
			videoBitrate = "512k";
			videoQuality = "14";
			frameRate = "65535/2733";
			audioBitrate = "64k";
			break;
		case 1:
			videoBitrate = "1024k";
			videoQuality = "10";
			frameRate = "25";
			audioBitrate = "96k";
			break;
		case 2:
			videoBitrate = "4096k";
			videoQuality = "6";
			frameRate = "30";
			audioBitrate = "128k";
			break;
		default:			
			videoBitrate = "2048k";
			videoQuality = "10";
			frameRate = "25";
			audioBitrate = "96k";
			break;
		}
	}
	
	/**
	 * Sets height, videoBitrate, sampleRate and audioBitrate; presets outside 0 to 6 get the same
	 * values as preset 2 (height 320). Height feeds the scale filters and the merge output size.
	 */
	public void setResolutionPreset(int preset){
		switch(preset){
		case 0:
			height = "144";
			videoBitrate = "100k";
			sampleRate = "44100";
			audioBitrate = "96k";
			break;
		case 1:
			height = "240";
			videoBitrate = "250k";
			sampleRate = "44100";
			audioBitrate = "96k";
			break;
		case 2:
			height = "320";
			videoBitrate = "300k";
			sampleRate = "44100";
			audioBitrate = "96k";
			break;
		case 3:
			height = "480";
			videoBitrate = "600k";
			sampleRate = "44100";
			audioBitrate = "128k";
			break;
		case 4:
			height = "576";
			videoBitrate = "1500k";
			sampleRate = "44100";
			audioBitrate = "128k";
			break;
		case 5:
			height = "720";
			videoBitrate = "1500k";
			sampleRate = "44100";
			audioBitrate = "128k";
			break;
		case 6:
			height = "1080";
			videoBitrate = "1500k";
			sampleRate = "44100";
			audioBitrate = "128k";
			break;
		default:
			height = "320";
			videoBitrate = "300k";
			sampleRate = "44100";
			audioBitrate = "96k";
			break;
		}
	}

    public static List<String> buildVideoFilter(String frameSize){
        // "Original" in any case returns null, so callers must check for null. Otherwise only an
        // upper-case P is stripped: "480P" becomes "scale=-2:480", a height of 480 with the even
        // width that keeps the aspect ratio.
        if (!frameSize.equalsIgnoreCase("Original")) {

            // The -vf flag and its value are separate entries so the list can be appended straight
            // into an argument list.
            List<String> ffmpegCommand = new ArrayList<String>();
            ffmpegCommand.add("-vf");
            ffmpegCommand.add("scale=-2:" + frameSize.replace("P",""));

            return ffmpegCommand;

        }else{
            return null;
        }
    }

    // 0-10: constant audio bitrate (-b:a 48k..320k), 11-20: VBR quality (-q:a 9..0)
    public static String[] getAudioArgs(int preset){
        String[] commands = {"",""};
        switch(preset){
            case 0:
                commands[0] = "-b:a";
                commands[1] = "48k";
                break;
            case 1:
                commands[0] = "-b:a";
                commands[1] = "64k";
                break;
            case 2:
                commands[0] = "-b:a";
                commands[1] = "80k";
                break;
            case 3:
                commands[0] = "-b:a";
                commands[1] = "96k";
                break;
            case 4:
                commands[0] = "-b:a";
                commands[1] = "112k";
                break;
            case 5:
                commands[0] = "-b:a";
                commands[1] = "128k";
                break;
            case 6:
                commands[0] = "-b:a";
                commands[1] = "160k";
                break;
            case 7:
                commands[0] = "-b:a";
                commands[1] = "192k";
                break;
            case 8:
                commands[0] = "-b:a";
                commands[1] = "224k";
                break;
            case 9:
                commands[0] = "-b:a";
                commands[1] = "256k";
                break;
            case 10:
                commands[0] = "-b:a";
                commands[1] = "320k";
                break;

            case 11:
                commands[0] = "-q:a";
                commands[1] = "9";
                break;
            case 12:
                commands[0] = "-q:a";
                commands[1] = "8";
                break;
            case 13:
                commands[0] = "-q:a";
                commands[1] = "7";
                break;
            case 14:
                commands[0] = "-q:a";
                commands[1] = "6";
                break;
            case 15:
                commands[0] = "-q:a";
                commands[1] = "5";
                break;
            case 16:
                commands[0] = "-q:a";
                commands[1] = "4";
                break;
            case 17:
                commands[0] = "-q:a";
                commands[1] = "3";
                break;
            case 18:
                commands[0] = "-q:a";
                commands[1] = "2";
                break;
            case 19:
                commands[0] = "-q:a";
                commands[1] = "1";
                break;
            case 20:
                commands[0] = "-q:a";
                commands[1] = "0";
                break;
            default:
                commands[0] = "-b:a";
                commands[1] = "128k";
                break;
        }

        return commands;
    }

    /**
     * Values -1 and -2 are flips rather than angles. transpose=1 turns a quarter clockwise and
     * transpose=2 a quarter counterclockwise, so 180 is two such quarter turns. Any other value
     * returns an empty string.
     */
    public static String getRotateFilter(int rotateAngle){
        String rotateFilter = "";
        switch (rotateAngle) {

            case -1:
                rotateFilter = "hflip";
                break;

            case -2:
                rotateFilter = "vflip";
                break;

            case 90:
                rotateFilter = "transpose=1";
                break;

            case 180:
                rotateFilter = "transpose=2,transpose=2";
                break;

            case 270:
                rotateFilter = "transpose=2";
                break;

        }

        return rotateFilter;
    }

    // Maps an effect index to its ffmpeg video filter; "" for no effect.
    public static String getEffectFilter(int effectIndex){

        // Stays empty for 0 and for any index outside 1 to 12, which buildScaleEffectArgs checks
        // before adding a comma.
        String effects = "";

        switch (effectIndex) {
            case 1:
                effects = "curves=preset=cross_process";
                break;
            case 2:
                effects = "hflip";
                break;
            case 3:
                effects = "lutyuv='y=2*val'";
                break;
            case 4:
                effects = "lutyuv='u=128:v=128'";
                break;
            case 5:
                effects = "negate=1";
                break;
            case 6:
                effects = "edgedetect=low=0.1:high=0.4";
                break;
            case 7:
                effects = "swapuv";
                break;
            case 8:
                effects = "tile=2x2";
                break;
            case 9:
                effects = "unsharp=7:7:-2:7:7:-2";
                break;
            case 10:
                effects = "unsharp=luma_msize_x=7:luma_msize_y=7:luma_amount=2.5";
                break;
            case 11:
                // With eval=frame the expression is evaluated on every frame, so random(1) varies
                // the vignette angle slightly from frame to frame.
                effects = "vignette='PI/4+random(1)*PI/50':eval=frame";
                break;
            case 12:
                effects = "curves=preset=vintage";
                break;

        }

        return effects;
    }

}
