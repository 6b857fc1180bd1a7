/*
 * Builds ffmpeg argument arrays for trimming, audio extraction, speed change, muting, rotation,
 * scaling with effects, merging and MP3 conversion. Each array starts with -threads set to the
 * processor count, carries -y and ends with the output path; no program name is included. Encoding
 * values come from EncodeProfile presets and its filter helpers. buildSpeedArgs and buildMergeArgs
 * also write an expected output length to the shared static totalDurationSeconds, so it holds the
 * value from whichever ran last.
 */
package com.elberio.utils;

import android.annotation.SuppressLint;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;

import com.elberio.cutter.model.VideoModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FfmpegCommands {

    /**
     * Expected output length in seconds; the other builders leave it unchanged.
     */
    public static int totalDurationSeconds = 0;

    /**
     * Gives the processor count as a string for the -threads value.
     */
    private static String getThreadCount(){

        return "" + Runtime.getRuntime().availableProcessors();
    }

    @SuppressLint("NewApi")
    public static boolean hasAudioTrack(String path){

        boolean success = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try{
                retriever.setDataSource(path);
                if(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == null){
                    success = false;
                }
            }catch(Exception ex){
            }finally{
                try{ retriever.release(); }catch(Exception ex){}
            }
        }

        return success;
    }


    /**
     * Cuts sx to ex seconds with -ss and -to placed after -i, drops video with -vn and encodes MP3
     * using the bitrate or quality pair from getAudioArgs.
     */
    public static String[] buildAudioExtractArgs(float sx, float ex, String inFile, String outFile, int bitratePreset){

        String[] audioCommands = EncodeProfile.getAudioArgs(bitratePreset);

        return new String[]{
                "-threads",getThreadCount(),
                "-i", inFile,
                "-ss", "" + sx, "-to", "" + ex,
                "-vn","-acodec","libmp3lame",
                audioCommands[0], audioCommands[1],
                "-y", outFile
        };

    }


    /**
     * filter is a frame-size label for buildVideoFilter, not a raw filter; for "Original" no -vf
     * pair is added. The output frame rate is fixed at 10, and the -vf pair goes in before outFile
     * so it applies to that output.
     */
    public static String[] buildTrimWithFilterArgs(float sx, float ex, String filter, String inFile, String outFile){
        List<String> ffmpegCommand = new ArrayList<String>(Arrays.asList("-threads",getThreadCount(),
                "-i", inFile,
                "-ss", "" + sx, "-to", "" + ex, "-r", "10", "-y"));

        List<String> videoFilter = EncodeProfile.buildVideoFilter(filter);

        if(videoFilter != null)
            ffmpegCommand.addAll(videoFilter);

        ffmpegCommand.add(outFile);

        return ffmpegCommand.toArray(new String[ffmpegCommand.size()]);
    }

    /**
     * With quality the clip is re-encoded (MPEG-4 video, MP3 audio) and the seek follows -i.
     * Otherwise -ss comes before -i, streams are copied and the length is given as a duration: sx
     * 5 and ex 12 give -t 7.0.
     */
    public static String[] buildTrimArgs(float sx, float ex, String inFile, String outFile, boolean quality){

        if(quality)
            return new String[]{
                    "-threads",getThreadCount(),
                    "-i", inFile,
                    "-ss", String.valueOf(sx), "-to", String.valueOf(ex),
                    "-c:v","mpeg4", "-q:v", "6",
                    "-c:a","libmp3lame", "-q:a", "4",
                    "-y", outFile
            };
        else
            return new String[]{"-threads",getThreadCount(),"-ss", "" + sx, "-i", inFile, "-t", "" + (ex - sx), "-c", "copy", "-avoid_negative_ts", "1", "-y", outFile};


    }

    public static String[] buildSpeedArgs(int speedFactor, boolean isSlowDown, boolean shouldScaleVideo,
                                          boolean shouldScaleAudio, int totalSeconds, String filePath,String outFile,int videoQualityPreset){

        // Both strings stay empty unless audio scaling was asked for and the input has an audio
        // track; an empty audioFilter later selects the video-only branch.
        String audioSpeedFactor = "";
        String audioFilter = "";

        if(shouldScaleAudio && hasAudioTrack(filePath)){
            float audioFactor;
            if (isSlowDown)
                audioFactor = 0.5f;
            else
                audioFactor = 2;

            // atempo takes 0.5 to 2, so stages of audioFactor are chained while more than a factor
            // of 2 is left, and a last stage takes the rest; together they scale by speedFactor.
            // Example: speedFactor 4 with isSlowDown gives "atempo=0.5,atempo=0.5", quarter
            // speed, which matches setpts=4.0*PTS; 6 gives "atempo=0.5,atempo=0.5,atempo=0.6666667".
            float rest = speedFactor;

            for(; rest > 2; rest /= 2){
                audioSpeedFactor += "atempo=" + audioFactor + ",";
            }
            audioSpeedFactor += "atempo=" + (isSlowDown ? 1 / rest : rest);

            audioFilter = "[0:a]" + audioSpeedFactor + "[a]";


        }

        String videoFilter = "";

        float timeStamp;

        // With isSlowDown, timestamps are multiplied by speedFactor, which stretches the video.
        // Otherwise they are divided by it, e.g. 4 gives 0.25.
        if (isSlowDown) {
            timeStamp = speedFactor;
        } else {
            timeStamp = 1 / (float) speedFactor;
        }

        // The chain reads [0:v] and is labelled [v] so -map can select it, e.g.
        // "[0:v]setpts=0.25*PTS[v]" for four times faster.
        if(shouldScaleVideo)
            videoFilter = "[0:v]setpts=" + timeStamp + "*PTS[v]";

        // Returns null when neither stream is filtered, so callers must check for null.
        if (!(TextUtils.isEmpty(audioFilter) && TextUtils.isEmpty(videoFilter))) {

            List<String> ffmpegCommand = new ArrayList<String>(Arrays.asList("-threads",getThreadCount()));
            ffmpegCommand.add("-i");
            ffmpegCommand.add(filePath);
            ffmpegCommand.add("-filter_complex");

            // Both chains go into one -filter_complex separated by ";" and both labels are mapped;
            // with only one chain, the other stream is dropped by -an or -vn.
            if(!TextUtils.isEmpty(videoFilter) && !TextUtils.isEmpty(audioFilter)){
                ffmpegCommand.add(videoFilter + ";" + audioFilter);
                ffmpegCommand.add("-map");
                ffmpegCommand.add("[v]");
                ffmpegCommand.add("-map");
                ffmpegCommand.add("[a]");
            }else if(!TextUtils.isEmpty(videoFilter)){
                ffmpegCommand.add(videoFilter);
                ffmpegCommand.add("-map");
                ffmpegCommand.add("[v]");
                ffmpegCommand.add("-an");
            }else if(!TextUtils.isEmpty(audioFilter)){
                ffmpegCommand.add(audioFilter);
                ffmpegCommand.add("-map");
                ffmpegCommand.add("[a]");
                ffmpegCommand.add("-vn");
            }

            // Only the quality preset is applied, so height and sampleRate stay null; this command
            // fixes the sample rate at 44100 and takes -q:v, -ab and -r from the profile.
            EncodeProfile encProfile = new EncodeProfile(videoQualityPreset, false);

            ffmpegCommand.add("-vcodec");
            ffmpegCommand.add("mpeg4");
            ffmpegCommand.add("-q:v");
            ffmpegCommand.add(encProfile.videoQuality);
            ffmpegCommand.add("-acodec");
            ffmpegCommand.add("aac");
            ffmpegCommand.add("-ac");
            ffmpegCommand.add("2");
            ffmpegCommand.add("-ar");
            ffmpegCommand.add("44100");
            ffmpegCommand.add("-ab");
            ffmpegCommand.add(encProfile.audioBitrate);
            ffmpegCommand.add("-r");
            ffmpegCommand.add(encProfile.frameRate);
            ffmpegCommand.add("-strict");
            ffmpegCommand.add("experimental");
            ffmpegCommand.add("-y");
            ffmpegCommand.add(outFile);

            // Example: 60 seconds slowed by 2 gives 120; sped up by 4 gives (int)(60 * 0.25) = 15.
            totalDurationSeconds = (int)(totalSeconds * timeStamp);

            return ffmpegCommand.toArray(new String[ffmpegCommand.size()]);

        }

        return null;

    }

    public static String[] buildMuteArgs(String filePath, String outputPath){

        return new String[]{"-threads",getThreadCount(),"-i", filePath, "-vcodec", "copy", "-an", "-y", outputPath};

    }



    /**
     * The rotate or flip filter comes from getRotateFilter and the video is re-encoded at -q:v 2;
     * the rotate tag of the first video stream is set to 0 so only the filtered rotation remains.
     */
    public static String[] buildRotateArgs(String filePath, String outputPath, int rotateAngle){

        String rotateFilter = EncodeProfile.getRotateFilter(rotateAngle);

        return new String[]{
                "-threads",getThreadCount(),
                "-i",filePath,
                "-metadata:s:v:0",
                "rotate=0",
                "-vf",
                rotateFilter,
                "-vcodec",
                "mpeg4",
                "-q:v",
                "2",
                "-acodec",
                "aac",
                "-ac",
                "2",
                "-ar",
                "44100",
                "-ab",
                "128k",
                "-strict",
                "experimental",
                "-y",
                outputPath
        };

    }

    /**
     * Scales to the preset height with width -1, which ffmpeg computes from the aspect ratio, and
     * re-encodes with the combined resolution and quality profile.
     */
    public static String[] buildScaleArgs(String inFile, String outFile, int resolutionPreset, int qualityPreset){

        EncodeProfile encProfile = new EncodeProfile(resolutionPreset, qualityPreset);

        return new String[]{"-threads",getThreadCount(),"-i", inFile,"-vf","scale=-1:"+encProfile.height,
                "-vcodec", "mpeg4", "-q:v", encProfile.videoQuality, "-acodec", "aac", "-ac", "2", "-ar", encProfile.sampleRate, "-ab", encProfile.audioBitrate, "-r", encProfile.frameRate, "-strict", "experimental", "-y",outFile};

    }

    /**
     * Same as buildScaleArgs with the effect appended to the scale filter; e.g. resolution 3 with
     * effect 5 gives "scale=-1:480,negate=1".
     */
    public static String[] buildScaleEffectArgs(String inFile, String outFile, int resolutionPreset, int qualityPreset, int effectPreset){

        EncodeProfile encProfile = new EncodeProfile(resolutionPreset, qualityPreset);
        String effectFilter = EncodeProfile.getEffectFilter(effectPreset);
        if(!effectFilter.equals(""))
            effectFilter = "," + effectFilter;

        return new String[]{"-threads",getThreadCount(),"-i", inFile,"-vf","scale=-1:"+encProfile.height + effectFilter,
                "-vcodec", "mpeg4", "-q:v", encProfile.videoQuality, "-acodec", "aac", "-ac", "2", "-ar", encProfile.sampleRate, "-ab", encProfile.audioBitrate, "-r", encProfile.frameRate, "-strict", "experimental", "-y",outFile};

    }


    public static String[] buildMergeArgs(List<VideoModel> videoList, String outFile, int resolutionPreset, int qualityPreset){

        String filterComplex = "";
        String concatFilter = "";
        String silentAudioFilter = "";

        EncodeProfile encProfile = new EncodeProfile(resolutionPreset, qualityPreset);

        int outputWidth, outputHeight;

        outputHeight = Integer.parseInt(encProfile.height);
        // 16:9 width from integer arithmetic: 720 gives 1280 and 480 gives 7680 / 9 = 853.
        outputWidth = (int) Math.ceil(outputHeight * 16 / 9);

        List<String> ffmpegCommand = new ArrayList<String>(Arrays.asList("-threads", getThreadCount()));

        totalDurationSeconds = 0;


        int i = 0;
        // Each input gets its own -i in list order, so index i in [i:a] and [vi] matches that
        // input. Its chain pads to 16:9 with centred borders (width or height grows, never
        // shrinks), scales to the output size and sets both aspect ratios so concat receives equal
        // frames.
        for(VideoModel item : videoList){
            // add file name to ffmpeg command
            ffmpegCommand.add("-i");
            ffmpegCommand.add(item.getPath());

            // add scale for ffmpeg filter
            filterComplex += "pad='if(gt(a,16/9),iw,ih*16/9)':'if(gt(a,16/9),iw*9/16,ih)':(ow-iw)/2:(oh-ih)/2," +
                    "scale=" + outputWidth + ":" + outputHeight + "," +
                    "setdar=dar=16/9," +
                    "setsar=sar=1/1[v" + i + "];";
            concatFilter += "[v" + i + "]";

            if(item.hasAudio())
                concatFilter += "[" + i + ":a]";
            else {
                // one second of silence stands in for a missing audio track
                silentAudioFilter += "anullsrc,atrim=duration=1[a" + i + "];";
                concatFilter += "[a" + i + "]";
            }

            // calculate total time estimation
            totalDurationSeconds += item.getDuration() / 1000;

            i++;

        }

        // Silence chains go first, then the pad chains, then concat reads video and audio pairs in
        // input order. Two inputs with only the second silent give
        // "anullsrc,atrim=duration=1[a1];...[v0];...[v1];[v0][0:a][v1][a1]concat=n=2:v=1:a=1[v][a]".
        filterComplex = silentAudioFilter + filterComplex + concatFilter + "concat=n=" + videoList.size() + ":v=1:a=1[v][a]";
        ffmpegCommand.addAll(Arrays.asList("-filter_complex", filterComplex,
                "-map", "[v]",
                "-map", "[a]",
                "-vcodec", "mpeg4", "-q:v", encProfile.videoQuality, "-acodec", "aac", "-ac", "2", "-ar", encProfile.sampleRate, "-ab", encProfile.audioBitrate, "-r", encProfile.frameRate, "-strict", "experimental",
                "-y", outFile));

        return ffmpegCommand.toArray(new String[ffmpegCommand.size()]);
    }

    /**
     * Converts the whole input to MP3, dropping video, with the bitrate or VBR pair from
     * getAudioArgs; unlike buildAudioExtractArgs there is no time range.
     */
    public static String[] buildMp3Args(String inPath, String outPath, int bitratePreset){

        String[] audioCommands = EncodeProfile.getAudioArgs(bitratePreset);

        return new String[]{
                "-threads",getThreadCount(),
                "-i",inPath,
                "-vn",
                "-acodec","libmp3lame",
                audioCommands[0],audioCommands[1],
                "-y",
                outPath};

    }
}
