/*
 * Answers requests for every host in the table through one switch on the host name, and any path
 * that matches nothing gives null. Several hosts check a token, cookie, referer or form field
 * before handing out media links that Media builds from this host's base. The hosts without a case
 * of their own share a default page of player sources. Episodes travel as a code, "s" plus the id
 * times 7 in base 36, which episode() reverses.
 */
package stub.internet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stub.internet.Catalog.Episode;
import stub.internet.StubInternet.Req;
import stub.internet.StubInternet.Res;

/**
 * Stand-in for the video hosts the sites embed, each answering in the shape its resolver reads:
 * DoodStream (embed page -> pass_md5 -> tokened file), Dailymotion (player config, metadata,
 * manifest), NinjaStream (POST /api/video/get -> playlist), StreamVN (embed -> player JSON with
 * jwplayer sources), YourUpload (file: '...'), watching.vn (sources: [...]), SuckPlayer (POST
 * getVideo), phimmoi iframes (sources + HLS), the /public/dist/index.html?id= playlist embeds and
 * the plain player pages (ok.ru, Drive, Mixdrop, PlayTube, ... some with a packed script).
 * Every answer ends in the episode's media on the same host.
 */
final class VideoHosts {
    /** host key -> [host name, embed path prefix]; the episode's code follows the prefix. */
    private static final Map<String, String[]> HOSTS = new LinkedHashMap<>();

    static {
        String[][] rows = {
                {"dood", "dood.to", "/e/"}, {"dailymotion", "www.dailymotion.com", "/embed/video/x"},
                {"ninjastream", "ninjastream.to", "/watch/"}, {"streamvn", "embed.streamvn.com", "/embed/"},
                {"yourupload", "www.yourupload.com", "/embed/"}, {"watchingvn", "watching.vn", "/embed/"},
                {"suckplayer", "suckplayer.xyz", "/video/"}, {"phimmoi", "iframe.phimmoi.vip", "/embed/"},
                {"embedplayer", "stream.animeplayer.net", "/public/dist/index.html?id="},
                {"okru", "ok.ru", "/videoembed/"}, {"gdrive", "drive.google.com", "/file/d/"}, {"animevhay", "animevhay.xyz", "/embed/"},
                {"moekawaii", "moekawaii.com", "/embed/"}, {"clipwatching", "clipwatching.com", "/embed-"}, {"balabolo", "balabolo.xyz", "/embed/"},
                {"playtube", "playtube.ws", "/embed-"}, {"mixdrop", "mixdrop.co", "/e/"}, {"gdriveplayer", "gdriveplayer.to", "/embed2.php?vid="},
                {"playhbq", "playhbq.xyz", "/embed/"}, {"imagezip", "imagezip.net", "/embed/"}, {"vpath", "vpath.tv", "/v/"},
                {"youtube", "www.youtube.com", "/embed/"}};
        for (String[] r : rows) HOSTS.put(r[0], new String[]{r[1], r[2]});
    }

    private static final Pattern NUM = Pattern.compile("[0-9a-z]+");

    static void register() {
        for (String[] h : HOSTS.values()) StubInternet.register(VideoHosts::serve, h[0]);
    }

    /** The embed URL of an episode on a host (by key); unknown keys give the mixdrop form. */
    static String embed(String key, Episode e) {
        String[] h = HOSTS.getOrDefault(key, HOSTS.get("mixdrop"));
        // Episode id 1 gives code "s7", padded here to "s7---------" (11 characters). episode()
        // reads back only the leading run of letters and digits, so the dashes drop off.
        String code = h[0].equals("www.youtube.com") ? String.format("%-11s", code(e)).replace(' ', '-') : code(e);
        return (h[0].equals("www.yourupload.com") ? "http://" : "https://") + h[0] + h[1] + code + (h[1].equals("/embed-") ? ".html" : "");
    }

    private static String code(Episode e) { return "s" + Integer.toString(e.id() * 7, 36); }

    private static Episode episode(String code) {
        Matcher m = NUM.matcher(code == null ? "" : code);
        if (!m.find() || !m.group().startsWith("s")) return null;
        try {
            int n = Integer.parseInt(m.group().substring(1), 36);
            // Only multiples of 7 map back to an episode: "s8" parses to 8 and gives null, while
            // "se" parses to 14 and asks the catalog for episode 2.
            return n % 7 == 0 ? StubInternet.catalog.episode(n / 7) : null;
        } catch (NumberFormatException bad) {
            return null;
        }
    }

    /** The code after the host's embed prefix (or after the prefix of another known route). */
    private static Episode after(String text, String prefix) {
        int i = text.indexOf(prefix);
        return i < 0 ? null : episode(text.substring(i + prefix.length()));
    }

    static Res serve(Req r) throws Exception {
        String base = r.base(), full = r.path + (r.query.isEmpty() ? "" : "?" + rawQuery(r));
        String host = r.host;
        Episode e;
        switch (host) {
            case "dood.to":
                if ((e = after(r.path, "/e/")) != null)
                    return Res.html("<html><body><video id=\"video_player\"></video><script>$.get('/pass_md5/" + code(e) + "/" + token(e)
                            + "', function(data){ player.src(data + makePlay()); });</script></body></html>");
                if (r.path.startsWith("/pass_md5/") && (e = after(r.path, "/pass_md5/")) != null)
                    return r.path.endsWith("/" + token(e)) && !r.header("Referer").isEmpty() ? Res.text("text/plain", base + "/dl/" + code(e) + "/") : Res.status(403);
                if ((e = after(r.path, "/dl/")) != null) return r.q("token").equals(token(e)) ? Res.redirect(Media.mp4(base, e, 720)) : Res.status(403);
                return null;
            case "www.dailymotion.com":
                if ((e = after(r.path, "/embed/video/x")) != null) {
                    String config = Json.write(Json.obj("context", Json.obj("v1st", "v" + token(e), "traffic_segment", "42", "dmvk", "k" + e.id(),
                            "metadata_template_url", base + "/player/metadata/video/:videoId?embedder=:embedder&referer=:referer&locale=vi")));
                    return Res.html("<html><body><div id=\"player\"></div><script>window.__PLAYER_CONFIG__ = " + config + ";\n</script></body></html>");
                }
                if ((e = after(r.path, "/player/metadata/video/x")) != null) {
                    if (!r.header("Cookie").contains("v1st=v" + token(e))) return Res.status(403);
                    // Index 23 is the length of "/player/metadata/video/", so the returned id
                    // keeps its leading x.
                    return Res.json(Json.obj("id", r.path.substring(23), "title", e.title.title + " " + e.label(), "qualities",
                            Json.obj("auto", List.of(Json.obj("type", "application/x-mpegURL", "url", base + "/cdn/manifest/video/" + code(e) + ".m3u8")))));
                }
                if ((e = after(r.path, "/cdn/manifest/video/")) != null) {
                    StringBuilder b = new StringBuilder("#EXTM3U\n");
                    for (int q : new int[]{240, 480, 720})
                        b.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(q * 2000).append(",CODECS=\"mp4a.40.34\",RESOLUTION=").append(q * 16 / 9).append('x').append(q)
                                .append(",NAME=\"").append(q).append("\",PROGRESSIVE-URI=\"").append(Media.mp4(base, e, q)).append("\"\n")
                                .append(base).append("/media/").append(e.title.slug).append('/').append(e.n).append('/').append(q).append(".m3u8\n");
                    return Res.text("application/vnd.apple.mpegurl", b.toString());
                }
                return null;
            case "www.youtube.com":
                if (!r.path.equals("/watch") || (e = episode(r.q("v"))) == null) return null;
                List<Object> formats = new ArrayList<>();
                for (int q : new int[]{360, 720})
                    formats.add(Json.obj("itag", q == 720 ? 136 : 134, "url", Media.mp4(base, e, q), "mimeType", "video/mp4; codecs=\"avc1\"", "height", q));
                return page(e, "<script>var ytInitialPlayerResponse = " + Json.write(Json.obj("videoDetails", Json.obj("videoId", r.q("v"),
                        "title", e.title.title + " " + e.label(), "lengthSeconds", "2"), "streamingData", Json.obj("adaptiveFormats", formats))) + ";</script>");
            case "ninjastream.to":
                if ((e = after(r.path, "/watch/")) != null) return page(e, "<div id=\"app\" data-id=\"" + code(e) + "\"></div>");
                if (r.path.equals("/api/video/get") && r.method.equals("POST")) {
                    e = episode(r.body.replaceAll("(?s).*\"id\"\\s*:\\s*\"([^\"]*)\".*", "$1"));
                    return e == null ? Res.json(Json.obj("result", null)) : Res.json(Json.obj("result", Json.obj("playlist", Media.master(base, e, "rel"))));
                }
                return null;
            case "embed.streamvn.com":
                if ((e = after(r.path, "/embed/")) != null)
                    return page(e, "<script>var player = {url: '//embed.streamvn.com/player/" + code(e) + ".json'};</script>");
                if ((e = after(r.path, "/player/")) != null) {
                    if (!r.header("Referer").contains("/embed/")) return Res.status(403);
                    String jw = "jwplayer('player').setup({sources: [\n{file: \"" + Media.mp4(base, e, 720) + "\", type: \"mp4\", label: \"720p\"},\n{file: \""
                            + Media.mp4(base, e, 360) + "\", type: \"mp4\", label: \"360p\"}\n]});";
                    return Res.json(List.of(Json.obj("server", "VIP", "player_jw", jw)));
                }
                return null;
            case "www.yourupload.com":
                return (e = after(r.path, "/embed/")) == null ? null
                        : page(e, "<script>jwplayerOptions = { file: '" + Media.mp4(base, e, 720) + "', image: '" + Media.thumb(base, e.title) + "' };</script>");
            case "watching.vn":
                return (e = after(r.path, "/embed/")) == null ? null
                        : page(e, "<script>player.setup({sources: " + Json.write(List.of(Media.mp4(base, e, 720))) + "});</script>");
            case "suckplayer.xyz":
                if ((e = after(r.path, "/video/")) != null) return page(e, "<div id=\"player\"></div>");
                if (r.path.equals("/player/index.php") && "getVideo".equals(r.q("do"))) {
                    e = episode(r.q("data"));
                    return e == null || !r.q("data").equals(r.form.get("hash")) ? Res.status(404)
                            : Res.json(Json.obj("hls", true, "videoSource", Media.master(base, e, "abs"), "securedLink", ""));
                }
                return null;
            case "iframe.phimmoi.vip":
                return (e = after(r.path, "/embed/")) == null ? null
                        : page(e, "<script>var sources = [{\"type\":\"hls\",\"file\":\"" + Media.master(base, e, "rel") + "\"},{\"type\":\"mp4\",\"file\":\""
                        + Media.mp4(base, e, 360) + "\",\"label\":\"360p\"}];</script>");
            case "stream.animeplayer.net":
                if ((e = after(full, "/public/dist/index.html?id=")) != null) return page(e, "<div id=\"player\"></div>");
                if ((e = after(r.path, "/playlist/")) != null || (e = after(r.path, "/hls/")) != null) return Res.redirect(Media.master(base, e, "path"));
                if ((e = after(r.path, "/player/")) != null) return Res.redirect(Media.master(base, e, "abs"));
                return null;
            default:
                String[] h = HOSTS.values().stream().filter(x -> x[0].equals(host)).findFirst().orElse(null);
                if (h == null || (e = after(full, h[1])) == null) return null;
                String sources = "{sources: [{file: \"" + Media.master(base, e, "abs") + "\", label: \"auto\"}, {file: \"" + Media.mp4(base, e, 720)
                        + "\", label: \"720\"}, {file: \"" + Media.mp4(base, e, 360) + "\", label: \"360\"}]}";
                if (host.equals("ok.ru"))
                    return page(e, "<div data-module=\"OKVideo\" data-options=\"" + StubInternet.esc(Json.write(Json.obj("flashvars", Json.obj("metadata",
                            Json.obj("videos", List.of(Json.obj("name", "hd", "url", Media.mp4(base, e, 720), "res", "720"),
                                    Json.obj("name", "sd", "url", Media.mp4(base, e, 360), "res", "360"))))))) + "\"></div>");
                if (host.equals("mixdrop.co") || host.equals("playtube.ws") || host.equals("clipwatching.com"))
                    return page(e, "<script>" + pack("var player = jwplayer('vplayer'); player.setup(" + sources + ");") + "</script>");
                return page(e, "<video controls><source src=\"" + Media.mp4(base, e, 720) + "\" size=\"720\" type=\"video/mp4\"></video>"
                        + "<script>jwplayer('vplayer').setup(" + sources + ");</script>");
        }
    }

    private static String rawQuery(Req r) {
        StringBuilder b = new StringBuilder();
        r.query.forEach((k, v) -> b.append(b.length() > 0 ? "&" : "").append(k).append('=').append(v));
        return b.toString();
    }

    /** A per-episode secret the host's later steps check. */
    private static String token(Episode e) { return Integer.toHexString((e.title.slug + e.n).hashCode() & 0x7fffffff); }

    private static Res page(Episode e, String body) {
        return Res.html("<html><head><title>" + StubInternet.esc(e.title.title + " - " + e.label()) + "</title></head><body>" + body + "</body></html>");
    }

    /** Packs a script the way player pages ship it: eval(function(p,a,c,k,e,d){...}('payload',36,n,'words'.split('|'),0,{})). */
    static String pack(String script) {
        List<String> words = new ArrayList<>();
        StringBuffer payload = new StringBuffer();
        Matcher m = Pattern.compile("\\b\\w+\\b").matcher(script);
        while (m.find()) {
            int i = words.indexOf(m.group());
            if (i < 0) { i = words.size(); words.add(m.group()); }
            m.appendReplacement(payload, Integer.toString(i, 36));
        }
        m.appendTail(payload);
        return "eval(function(p,a,c,k,e,d){e=function(c){return c.toString(36)};if(!''.replace(/^/,String)){while(c--){d[c.toString(a)]=k[c]||c.toString(a)}"
                + "k=[function(e){return d[e]}];e=function(){return'\\\\w+'};c=1};while(c--){if(k[c]){p=p.replace(new RegExp('\\\\b'+e(c)+'\\\\b','g'),k[c])}}return p}('"
                + payload.toString().replace("\\", "\\\\").replace("'", "\\'") + "',36," + words.size() + ",'" + String.join("|", words) + "'.split('|'),0,{}))";
    }
}
