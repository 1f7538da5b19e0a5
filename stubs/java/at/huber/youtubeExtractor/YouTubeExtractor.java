package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for android-youtubeExtractor (at.huber.youtubeExtractor), written for this project:
 * on a background thread it loads the video's watch page over OkHttp, reads the player response
 * JSON embedded in it and hands its directly playable streams (by itag) and the video's meta
 * data to onExtractionComplete on the main thread; null when the link or page yields none.
 * Streams whose url is ciphered are skipped, and DASH manifests are not read.
 */
public abstract class YouTubeExtractor {
    private static final Pattern VIDEO_ID =
            Pattern.compile("(?:[?&]v=|/embed/|/v/|/shorts/|youtu\\.be/)([\\w-]{11})|^([\\w-]{11})$");
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    private static OkHttpClient client;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is neither stored nor used in this stub, whereas the library keeps it.
     */
    public YouTubeExtractor(Context context) {
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    /**
     * parseDashManifest is ignored. Each call starts a fresh thread, so one instance can extract
     * more than once, whereas the library runs extract as an AsyncTask and a second call on the
     * same instance throws IllegalStateException.
     */
    public void extract(String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        new Thread(() -> {
            SparseArray<YtFile> files = null;
            VideoMeta meta = null;
            Matcher matcher = VIDEO_ID.matcher(youtubeLink == null ? "" : youtubeLink);
            if (matcher.find()) {
                String videoId = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                try {
                    JsonObject playerResponse = findPlayerResponse(fetch(WATCH_URL + videoId));
                    if (playerResponse != null) {
                        meta = readMeta(videoId, playerResponse);
                        files = readFiles(playerResponse, includeWebM);
                    }
                } catch (IOException | RuntimeException e) {
                    files = null;
                }
            }
            SparseArray<YtFile> result = files;
            VideoMeta resultMeta = meta;
            mainHandler.post(() -> onExtractionComplete(result, resultMeta));
        }, "YouTubeExtractor").start();
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    private static String fetch(String url) throws IOException {
        Request request = new Request.Builder().url(url).header("User-Agent", USER_AGENT).build();
        try (Response response = client().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return body.string();
        }
    }

    /** The JSON object assigned to ytInitialPlayerResponse in the page, or null. */
    static JsonObject findPlayerResponse(String html) {
        int mark = html.indexOf("ytInitialPlayerResponse");
        int start = mark < 0 ? -1 : html.indexOf('{', mark);
        if (start < 0) {
            return null;
        }
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < html.length(); i++) {
            char c = html.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return new JsonParser().parse(html.substring(start, i + 1)).getAsJsonObject();
            }
        }
        return null;
    }

    private static VideoMeta readMeta(String videoId, JsonObject playerResponse) {
        JsonObject details = playerResponse.getAsJsonObject("videoDetails");
        if (details == null) {
            return new VideoMeta(videoId, null, null, 0);
        }
        return new VideoMeta(videoId, string(details, "title"), string(details, "author"),
                details.has("lengthSeconds") ? details.get("lengthSeconds").getAsLong() : 0);
    }

    static SparseArray<YtFile> readFiles(JsonObject playerResponse, boolean includeWebM) {
        JsonObject streamingData = playerResponse.getAsJsonObject("streamingData");
        if (streamingData == null) {
            return null;
        }
        SparseArray<YtFile> files = new SparseArray<>();
        addFiles(files, streamingData.getAsJsonArray("formats"), false, includeWebM);
        addFiles(files, streamingData.getAsJsonArray("adaptiveFormats"), true, includeWebM);
        return files;
    }

    private static void addFiles(SparseArray<YtFile> files, JsonArray formats, boolean dash, boolean includeWebM) {
        if (formats == null) {
            return;
        }
        for (JsonElement element : formats) {
            JsonObject format = element.getAsJsonObject();
            String url = string(format, "url");
            String mimeType = string(format, "mimeType");
            if (url == null || mimeType == null || !format.has("itag")) {
                continue;
            }
            String type = mimeType.split(";")[0].trim();
            boolean audioOnly = type.startsWith("audio/");
            String ext = type.substring(type.indexOf('/') + 1);
            if (ext.equals("webm") && !includeWebM) {
                continue;
            }
            if (audioOnly && ext.equals("mp4")) {
                ext = "m4a";
            }
            int height = format.has("height") ? format.get("height").getAsInt() : -1;
            int audioBitrate = -1;
            if (audioOnly || format.has("audioQuality")) {
                String key = format.has("averageBitrate") ? "averageBitrate" : "bitrate";
                audioBitrate = format.has(key) ? Math.round(format.get(key).getAsLong() / 1000f) : 0;
            }
            int itag = format.get("itag").getAsInt();
            files.put(itag, new YtFile(new Format(itag, ext, audioOnly ? -1 : height, audioBitrate, dash), url));
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
