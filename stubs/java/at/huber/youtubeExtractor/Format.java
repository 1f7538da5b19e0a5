package at.huber.youtubeExtractor;

/**
 * Stand-in for android-youtubeExtractor's Format, written for this project: what one itag
 * carries. height is -1 for audio-only streams; audioBitrate (kbit/s) is -1 for video-only ones.
 */
public class Format {
    private final int itag;
    private final String ext;
    private final int height;
    private final int audioBitrate;
    private final boolean isDashContainer;

    public Format(int itag, String ext, int height, int audioBitrate, boolean isDashContainer) {
        this.itag = itag;
        this.ext = ext;
        this.height = height;
        this.audioBitrate = audioBitrate;
        this.isDashContainer = isDashContainer;
    }

    public int getItag() {
        return itag;
    }

    public String getExt() {
        return ext;
    }

    public int getHeight() {
        return height;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public boolean isDashContainer() {
        return isDashContainer;
    }

    @Override
    public String toString() {
        return "Format{itag=" + itag + ", ext='" + ext + "', height=" + height
                + ", audioBitrate=" + audioBitrate + ", isDashContainer=" + isDashContainer + "}";
    }
}
