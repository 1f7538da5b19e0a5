package at.huber.youtubeExtractor;

/**
 * Stand-in for android-youtubeExtractor's YtFile, written for this project: one stream url and
 * its format.
 */
public class YtFile {
    private final Format format;
    private final String url;

    YtFile(Format format, String url) {
        this.format = format;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Format getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return "YtFile{format=" + format + ", url='" + url + "'}";
    }
}
