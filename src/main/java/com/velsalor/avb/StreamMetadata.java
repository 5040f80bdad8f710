package com.velsalor.avb;

/**
 * What is known of a track beyond its playlist entry: for a live stream, the figures of its
 * SHOUTcast status page; for a file, its own metadata, carried in the stream title.
 */
public class StreamMetadata {

    private static final StreamMetadata NONE = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 offline, anything else online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    /**
     * The arguments follow the order of a status page's fields.
     */
    public StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The metadata that stands for nothing known; callers compare against it by identity.
     */
    public static StreamMetadata none() {
        return NONE;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
