package com.elberio.cutter.model;

/**
 * One media file as the media store lists it. size is in bytes and duration in milliseconds.
 */
public class VideoModel {
    private Integer id;
    private String title;
    private String path;
    private Long size;
    private Integer duration;
    private boolean audio;

    public VideoModel(Integer id, String title, String path, Long size, Integer duration, boolean hasAudio) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.size = size;
        this.duration = duration;
        this.audio = hasAudio;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public Long getSize() {
        return size;
    }

    public Integer getDuration() {
        return duration;
    }

    public boolean hasAudio() {
        return audio;
    }
}
