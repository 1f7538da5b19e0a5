package at.huber.youtubeExtractor;

/**
 * Stand-in for android-youtubeExtractor's VideoMeta, written for this project: the video's id,
 * title, author and length in seconds.
 */
public class VideoMeta {
    private final String videoId;
    private final String title;
    private final String author;
    private final long videoLength;

    VideoMeta(String videoId, String title, String author, long videoLength) {
        this.videoId = videoId;
        this.title = title;
        this.author = author;
        this.videoLength = videoLength;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public long getVideoLength() {
        return videoLength;
    }
}
