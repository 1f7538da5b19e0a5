/*
 * Builds the HTML pages and JSON answers for the vuighe.net host from the shared catalog, once
 * register has added serve as that host's handler. serve drops a trailing slash and tries each
 * path in a fixed order, so /anime alone and the genre paths match before the /anime/{slug}
 * pattern. It returns null when nothing matches and 404 for an unknown film or episode, or an
 * episode whose film id differs. The HLS link is each char XOR the episode id mod 100, with
 * backslashes then doubled.
 */
package stub.internet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stub.internet.Catalog.Episode;
import stub.internet.Catalog.Title;
import stub.internet.StubInternet.Req;
import stub.internet.StubInternet.Res;

/**
 * Stand-in for vuighe.net (VUIGHE): the /anime home, /bang-xep-hang and /anime/the-loai/ lists (div.tray-item,
 * a.genre-item), /anime/{slug} pages (div.container data-*), and the /api/v2 JSON API: films,
 * genres' films, search, a film's episodes and an episode's sources (XOR-coded HLS link + mp4s).
 */
final class Vuighe {
    static void register() {
        StubInternet.register(Vuighe::serve, "vuighe.net");
    }

    static Res serve(Req r) {
        Catalog c = StubInternet.catalog;
        String p = r.path.replaceAll("/$", "");
        if (p.equals("/anime") || p.isEmpty()) return list(r, c.titles);
        if (p.equals("/bang-xep-hang")) return list(r, c.ranked());
        if (p.startsWith("/anime/the-loai/")) return list(r, c.inCategory(p.substring(16)));
        if (p.equals("/api/v2/search")) return films(r, c.search(r.q("q")));
        if (p.equals("/api/v2/films")) return films(r, c.titles);
        Matcher m = Pattern.compile("/api/v2/genres/([^/]+)/films").matcher(p);
        if (m.matches()) return films(r, c.inCategory(m.group(1)));
        m = Pattern.compile("/api/v2/films/(\\d+)/episodes").matcher(p);
        if (m.matches()) {
            Title t = c.byId(Integer.parseInt(m.group(1)));
            if (t == null) return Res.status(404);
            List<Object> data = new ArrayList<>();
            for (Episode e : t.episodes)
                data.add(Json.obj("id", e.id(), "name", e.label(), "link", "/" + t.slug + "/tap-" + e.label().toLowerCase(),
                        "full_name", t.isMovie() ? "Full" : "Tập " + e.n));
            return Res.json(Json.obj("data", data));
        }
        m = Pattern.compile("/api/v2/films/(\\d+)/episodes/(\\d+)/sources").matcher(p);
        if (m.matches()) {
            Episode e = c.episode(Integer.parseInt(m.group(2)));
            if (e == null || e.title.id != Integer.parseInt(m.group(1))) return Res.status(404);
            int key = e.id() % 100;
            return Res.json(Json.obj("sources", Json.obj(
                    "m3u8", Json.obj("hls", xor(Media.master(r.base(), e, "rel"), key)),
                    "fb", List.of(Json.obj("src", Media.mp4(r.base(), e, 720), "quality", "720p"),
                            Json.obj("src", Media.mp4(r.base(), e, 360), "quality", "360p")))));
        }
        m = Pattern.compile("/anime/([a-z0-9-]+)").matcher(p);
        if (m.matches() && c.bySlug(m.group(1)) != null) return detail(r, c.bySlug(m.group(1)));
        return null;
    }

    /** The site's link coding: each char XOR the key, then backslashes escaped the way the app unescapes them. */
    static String xor(String s, int key) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) b.append((char) (ch ^ key));
        return b.toString().replace("\\", "\\\\");
    }

    static Res films(Req r, List<Title> titles) {
        List<Object> data = new ArrayList<>();
        for (Title t : titles) {
            List<Object> genres = new ArrayList<>();
            for (String cat : t.categories) genres.add(Json.obj("slug", Catalog.slug(cat), "name", cat));
            Map<String, Object> o = Json.obj("id", String.valueOf(t.id), "name", t.title, "thumbnail", Media.thumb(r.base(), t),
                    "is_movie", t.isMovie(), "time", t.isMovie() ? "Full" : t.total() + " tập", "views", String.valueOf(t.id * 1000 + 37), "slug", t.slug,
                    "upcoming", false, "genres", Json.obj("data", genres), "meta", Json.obj("max_episode_name", t.episodes.size()));
            data.add(o);
        }
        return Res.json(Json.obj("data", data));
    }

    private static String genres(Req r) {
        StringBuilder b = new StringBuilder("<div class=\"genres\"><a class=\"genre-item\" href=\"/anime\">Tất cả</a>");
        StubInternet.catalog.categories().forEach((slug, name) ->
                b.append("<a class=\"genre-item\" href=\"/anime/the-loai/").append(slug).append("\">").append(StubInternet.esc(name)).append("</a>"));
        return b.append("</div>").toString();
    }

    static Res list(Req r, List<Title> titles) {
        StringBuilder b = new StringBuilder("<html><body>").append(genres(r)).append("<div class=\"tray\">");
        for (Title t : titles)
            b.append("<div class=\"tray-item\"><a href=\"/").append(t.slug).append("\"><img class=\"tray-item-thumbnail\" data-src=\"")
                    .append(Media.thumb(r.base(), t)).append("\"><div class=\"tray-item-title\">").append(StubInternet.esc(t.title))
                    .append("</div><div class=\"tray-film-update\">").append(t.isMovie() ? "Full" : t.episodes.size() + "/" + t.total() + " tập")
                    .append("</div></a></div>");
        return Res.html(b.append("</div></body></html>").toString());
    }

    static Res detail(Req r, Title t) {
        StringBuilder b = new StringBuilder("<html><head><meta itemprop=\"image\" content=\"").append(Media.thumb(r.base(), t)).append("\"></head><body>")
                .append(genres(r)).append("<div class=\"container\" data-id=\"").append(t.id).append("\" data-name=\"").append(StubInternet.esc(t.title))
                .append("\" data-type=\"").append(t.isMovie() ? 1 : 2).append("\"><h1>").append(StubInternet.esc(t.title)).append("</h1>")
                .append("<div class=\"film-info-genre\">");
        for (String cat : t.categories) b.append("<a href=\"/anime/the-loai/").append(Catalog.slug(cat)).append("\">").append(StubInternet.esc(cat)).append("</a>");
        b.append("</div><div class=\"film-info-description\">").append(StubInternet.esc(t.description)).append("</div></div></body></html>");
        return Res.html(b.toString());
    }
}
