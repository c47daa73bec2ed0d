/*
 * Holds one playlist entry's title, description, path and track type, all fixed at construction.
 */
package com.quadenex.lagudangdutnostalgia;

/**
 * One track of a playlist. Its type says how its path is played: "audio" is a file, "stream" a
 * live stream, "playlist" an .m3u or .pls file whose first entry is played.
 */
public class AudioItem {
    /**
     * These are compared with equals against trackType, so a null or unknown type matches none of
     * them and isAudio returns false.
     */
    static final String AUDIO = "audio";
    static final String STREAM = "stream";
    static final String PLAYLIST = "playlist";

    public final String title;
    public final String description;
    public final String path;
    public final String trackType;

    public AudioItem(String title, String description, String path, String trackType) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
    }

    /**
     * Only an audio file can be downloaded and has track info.
     */
    boolean isAudio() {
        return AUDIO.equals(trackType);
    }
}
