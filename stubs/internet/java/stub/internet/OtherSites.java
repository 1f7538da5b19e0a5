package stub.internet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stub.internet.Catalog.Episode;
import stub.internet.Catalog.Title;
import stub.internet.StubInternet.Req;
import stub.internet.StubInternet.Res;

/**
 * Stand-in for the smaller sources that share URL forms: the two WordPress "halim" sites
 * (anivsub.org: admin-ajax live search and halim_ajax_player; anivn.top: live search and the
 * theme's player.php, with a packed player page), and the two app APIs (admin.animechill.com
 * search and seasons JSON; ga-mobile-api.loklok.chat search, drama detail, media preview and
 * subtitles). Also the helpers the other site renderers share: /phim/{slug}-{id}/ title paths and
 * tap-{n}-{episodeId}.html episode paths.
 */
final class OtherSites {
    static void register() {
        StubInternet.register(OtherSites::halim, "anivsub.org", "anivn.top");
        StubInternet.register(OtherSites::animechill, "admin.animechill.com");
        StubInternet.register(OtherSites::loklok, "ga-mobile-api.loklok.chat");
        PageSites.register();
        AjaxSites.register();
    }

    static Catalog c() { return StubInternet.catalog; }

    static String esc(String s) { return StubInternet.esc(s); }

    /** /phim/{slug}-{id}/ on the request's host. */
    static String titleUrl(Req r, Title t) { return r.base() + "/phim/" + t.slug + "-" + t.id + "/"; }

    /** The episode page under its title's path. */
    static String episodeUrl(Req r, Episode e) { return titleUrl(r, e.title) + "tap-" + e.label().toLowerCase() + "-" + e.id() + ".html"; }

    static Title titleIn(String path) {
        Matcher m = Pattern.compile("/phim/[a-z0-9-]+?-(\\d+)/").matcher(path);
        return m.find() ? c().byId(Integer.parseInt(m.group(1))) : null;
    }

    static Episode episodeIn(String path) {
        Matcher m = Pattern.compile("tap-[a-z0-9]+-(\\d+)\\.html").matcher(path);
        return m.find() ? c().episode(Integer.parseInt(m.group(1))) : null;
    }

    /** "Tập 3/??"-style progress, "Full" for a movie. */
    static String progress(Title t) { return t.isMovie() ? "Full" : "Tập " + t.episodes.size() + "/" + t.total(); }

    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static String unb64(String s) {
        // Malformed Base64 yields an empty string here instead of the IllegalArgumentException
        // that java.util.Base64 throws.
        try { return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return ""; }
    }

    static Res halim(Req r) {
        boolean anivn = r.host.equals("anivn.top");
        if (r.path.equals("/wp-admin/admin-ajax.php")) {
            if (r.q("action").equals("halim_ajax_live_search")) {
                StringBuilder b = new StringBuilder("<ul class=\"halim-live-search\">");
                for (Title t : c().search(r.q("search")))
                    b.append("<li class=\"exact_result\"><a href=\"").append(titleUrl(r, t)).append("\"><img src=\"").append(Media.thumb(r.base(), t))
                            .append("\"><span class=\"enName\">").append(esc(t.title)).append("</span><span class=\"label\">").append(progress(t)).append("</span></a></li>");
                return Res.html(b.append("</ul>").toString());
            }
            if (r.q("action").equals("halim_ajax_player") && !anivn) {
                Episode e = episodeBySlug(r.q("episode"), r.q("postid"));
                return e == null ? Res.html("") : Res.html("<div id=\"player\"></div><script>jwplayer('player').setup({sources: "
                        + Json.write(List.of(Json.obj("file", Media.mp4(r.base(), e, 720), "label", "720p"), Json.obj("file", Media.mp4(r.base(), e, 360), "label", "360p")))
                        + "});</script>");
            }
            return Res.text("text/plain", "0");
        }
        if (anivn && r.path.equals("/wp-content/themes/halimmovies/player.php")) {
            Episode e = episodeBySlug(r.q("episode_slug"), r.q("post_id"));
            if (e == null || !r.q("nonce").equals(nonce(e))) return Res.json(Json.obj("success", false, "data", Json.obj("sources", "")));
            String sources = r.q("server_id").equals("2")
                    ? "<iframe src=\"" + r.base() + "/player/?id=" + e.id() + "\" allowfullscreen></iframe>"
                    : "<script>jwplayer('player').setup({sources: " + Json.write(List.of(Json.obj("file", Media.mp4(r.base(), e, 720), "label", "720p"))) + "});</script>";
            return Res.json(Json.obj("success", true, "data", Json.obj("sources", sources)));
        }
        if (anivn && r.path.equals("/player/")) {
            Episode e = c().episode(Catalog.num(r.q("id")));
            return e == null ? null : Res.html("<html><body><div id=\"player\"></div><script>" + VideoHosts.pack("jwplayer('player').setup({sources:[{'file':'"
                    + "/media/" + e.title.slug + "/" + e.n + "/720.mp4','label':'720p'},{'file':'/media/" + e.title.slug + "/" + e.n + "/360.mp4','label':'360p'}]});")
                    + "</script></body></html>");
        }
        Title t = titleIn(r.path);
        if (t == null) return null;
        Episode current = episodeIn(r.path);
        StringBuilder b = new StringBuilder("<html><head><script>var halim_cfg = ").append(Json.write(Json.obj("post_id", String.valueOf(t.id), "post_title", t.title)))
                .append(";</script></head><body data-nonce=\"").append(current == null ? "" : nonce(current)).append("\"><h1>").append(esc(t.title))
                .append("</h1><span class=\"released\"><a href=\"/release/").append(t.year).append("\">").append(t.year).append("</a></span>");
        if (!"ongoing".equals(t.status)) b.append("<p class=\"lastEp\">").append(progress(t)).append("</p>");
        b.append("<ul class=\"halim-list-eps\">");
        for (String server : anivn ? new String[]{"1", "2"} : new String[]{"1"})
            for (Episode e : t.episodes)
                b.append("<li class=\"halim-episode\"><span data-href=\"").append(episodeUrl(r, e)).append("\" data-episode-slug=\"tap-").append(e.label().toLowerCase())
                        .append("\" data-server=\"").append(server).append("\">").append(t.isMovie() ? "Full" : "Tập " + e.n).append("</span></li>");
        return Res.html(b.append("</ul></body></html>").toString());
    }

    private static Episode episodeBySlug(String slug, String postId) {
        Title t = c().byId(Catalog.num(postId));
        if (t == null) return null;
        for (Episode e : t.episodes) if (("tap-" + e.label().toLowerCase()).equals(slug)) return e;
        return null;
    }

    /**
     * The nonce is a fixed function of the episode id, the same for every visitor and never
     * expiring. WordPress nonces, by contrast, change with the user session and a time tick.
     */
    static String nonce(Episode e) { return Integer.toHexString((e.id() * 2654435761L + "n").hashCode() & 0xffffff); }

    private static List<Object> chillSources(Req r, Episode e) {
        List<Object> l = new ArrayList<>();
        l.add(Json.obj("type", "m3u8", "url", Media.master(r.base(), e, "abs"), "quality", "720p"));
        l.add(Json.obj("type", "mp4", "url", Media.mp4(r.base(), e, 720), "quality", "720p"));
        for (String h : e.hosts) l.add(Json.obj("type", "embed", "url", VideoHosts.embed(h, e), "quality", ""));
        return l;
    }

    static Res animechill(Req r) {
        Matcher m = Pattern.compile("/api/search/([^/]*)/YOUR_API_KEY/YOUR_APP_ID/?").matcher(r.path);
        if (m.matches()) {
            List<Object> posters = new ArrayList<>();
            for (Title t : c().search(m.group(1))) {
                Map<String, Object> p = Json.obj("id", String.valueOf(t.id), "title", t.title, "image", Media.thumb(r.base(), t),
                        "type", t.isMovie() ? "movie" : "serie", "year", String.valueOf(t.year));
                if (t.isMovie()) p.put("sources", chillSources(r, t.episodes.get(0)));
                posters.add(p);
            }
            return Res.json(Json.obj("posters", posters));
        }
        m = Pattern.compile("/api/season/by/serie/(\\d+)/YOUR_API_KEY/YOUR_APP_ID/?").matcher(r.path);
        if (m.matches()) {
            Title t = c().byId(Integer.parseInt(m.group(1)));
            if (t == null || t.isMovie()) return Res.json(new ArrayList<>());
            List<Object> eps = new ArrayList<>();
            for (Episode e : t.episodes) eps.add(Json.obj("id", String.valueOf(e.id()), "title", "Tập " + e.n, "sources", chillSources(r, e)));
            return Res.json(List.of(Json.obj("id", 1, "title", "Season 1", "episodes", eps)));
        }
        return null;
    }

    static Res loklok(Req r) {
        if (r.header("deviceid").isEmpty() && r.path.startsWith("/cms/")) return Res.json(Json.obj("code", "403", "msg", "no device"));
        if (r.path.equals("/cms/app/search/v1/search")) {
            String keyword = r.body.replaceAll("(?s).*\"searchKeyWord\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\".*", "$1");
            List<Object> results = new ArrayList<>();
            for (Title t : c().search(keyword))
                results.add(Json.obj("id", String.valueOf(t.id), "name", t.title, "releaseTime", String.valueOf(t.year), "coverVerticalUrl", Media.thumb(r.base(), t),
                        "dramaType", Json.obj("code", t.isMovie() ? "MOVIE" : "TV", "name", t.isMovie() ? "Movie" : "TV Series")));
            return Res.json(Json.obj("code", "00000", "data", Json.obj("searchResults", results)));
        }
        if (r.path.equals("/cms/app/movieDrama/get")) {
            Title t = c().byId(Catalog.num(r.q("id")));
            if (t == null) return Res.json(Json.obj("code", "404", "data", null));
            List<Object> eps = new ArrayList<>();
            for (Episode e : t.episodes)
                eps.add(Json.obj("id", String.valueOf(e.id()), "seriesNo", e.label(),
                        "subtitlingList", List.of(Json.obj("languageAbbr", "vi", "language", "Tiếng Việt", "subtitlingUrl", r.base() + "/subtitle/" + e.id() + ".vi.srt")),
                        "definitionList", List.of(Json.obj("code", "GROOT_HD", "fullDescription", "720P"), Json.obj("code", "GROOT_SD", "fullDescription", "360P"))));
            return Res.json(Json.obj("code", "00000", "data", Json.obj("id", String.valueOf(t.id), "name", t.title, "episodeVo", eps)));
        }
        if (r.path.equals("/cms/app/media/previewInfo")) {
            Episode e = c().episode(Catalog.num(r.q("episodeId")));
            if (e == null || e.title.id != Catalog.num(r.q("contentId"))) return Res.json(Json.obj("code", "404", "data", null));
            int q = r.q("definition").equals("GROOT_SD") ? 360 : 720;
            return Res.json(Json.obj("code", "00000", "data", Json.obj("mediaUrl", r.base() + "/media/" + e.title.slug + "/" + e.n + "/" + q + ".m3u8", "currentDefinition", r.q("definition"))));
        }
        Matcher m = Pattern.compile("/subtitle/(\\d+)\\.vi\\.srt").matcher(r.path);
        if (m.matches() && c().episode(Integer.parseInt(m.group(1))) != null) {
            Episode e = c().episode(Integer.parseInt(m.group(1)));
            // The subtitle file holds only two fixed cues over the first three seconds: the title
            // with the episode label, then the episode name. It has no timed dialogue.
            return Res.text("application/x-subrip; charset=utf-8", "1\n00:00:00,000 --> 00:00:01,500\n" + e.title.title + " - " + e.label() + "\n\n2\n00:00:01,500 --> 00:00:03,000\n" + e.name + "\n");
        }
        return null;
    }
}
