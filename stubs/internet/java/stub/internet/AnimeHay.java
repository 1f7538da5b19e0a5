package stub.internet;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stub.internet.Catalog.Episode;
import stub.internet.Catalog.Title;
import stub.internet.StubInternet.Req;
import stub.internet.StubInternet.Res;

/**
 * Stand-in for animehay.tv (ANIMEHAY): home, /phim-bo, /phim-le, /phim-moi-cap-nhap, most-viewed,
 * /nam-phat-hanh/{year} and /the-loai/ lists (div.movie-item),
 * /tim-kiem/{keyword}.html search, /thong-tin-phim/ detail pages, /xem-phim/ episode pages with a
 * P2P player iframe (/play/ -> /hls/ playlists), the video hosts' iframes and a JS sources list.
 */
final class AnimeHay {
    private static final Pattern DETAIL = Pattern.compile("/thong-tin-phim/[a-z0-9-]+-(\\d+)\\.html");
    private static final Pattern WATCH = Pattern.compile("/xem-phim/[a-z0-9-]+-(\\d+)\\.html");

    static void register() {
        StubInternet.register(AnimeHay::serve, "animehay.tv");
    }

    static Res serve(Req r) throws Exception {
        Catalog c = StubInternet.catalog;
        String p = r.path;
        if (p.equals("/")) return list(r, c.titles);
        if (p.equals("/phim-bo")) { List<Title> l = c.ofType("tv"); l.addAll(c.ofType("series")); return list(r, l); }
        if (p.equals("/phim-le")) return list(r, c.ofType("movie"));
        if (p.equals("/phim-moi-cap-nhap")) return list(r, c.latest());
        if (p.equals("/danh-sach/xem-nhieu-trong-ngay.html")) return list(r, c.ranked());
        if (p.startsWith("/nam-phat-hanh/")) {
            List<Title> l = new java.util.ArrayList<>();
            for (Title t : c.titles) if (String.valueOf(t.year).equals(p.substring(15))) l.add(t);
            return list(r, l);
        }
        if (p.startsWith("/the-loai/")) return list(r, c.inCategory(p.substring(10).replace(".html", "")));
        if (p.startsWith("/tim-kiem/")) return list(r, c.search(p.substring(10).replace(".html", "")));
        Matcher m = DETAIL.matcher(p);
        if (m.matches()) { Title t = c.byId(Integer.parseInt(m.group(1))); return t == null ? null : detail(r, t); }
        m = WATCH.matcher(p);
        if (m.matches()) { Episode e = c.episode(Integer.parseInt(m.group(1))); return e == null ? null : watch(r, e); }
        m = Pattern.compile("/play/(\\d+)").matcher(p);
        if (m.matches()) return Res.redirect(r.base() + "/player.php?id=" + m.group(1));
        if (p.equals("/player.php")) {
            Episode e = c.episode(Catalog.num(r.q("id")));
            return e == null ? null : Res.html("<html><body><video id=\"p2p\" data-id=\"" + e.id() + "\"></video></body></html>");
        }
        m = Pattern.compile("/hls/(\\d+)/\\1\\.playlist\\.m3u8").matcher(p);
        if (m.matches()) {
            Episode e = c.episode(Integer.parseInt(m.group(1)));
            return e == null ? null : Res.redirect(Media.master(r.base(), e, "path"));
        }
        return null;
    }

    static String detailUrl(Req r, Title t) { return r.base() + "/thong-tin-phim/" + t.slug + "-" + t.id + ".html"; }

    static String watchUrl(Req r, Episode e) { return r.base() + "/xem-phim/" + e.title.slug + "-tap-" + e.label().toLowerCase() + "-" + e.id() + ".html"; }

    private static String page(Req r, String body) {
        StringBuilder b = new StringBuilder("<html><head><title>AnimeHay</title></head><body><div class=\"dropdown\"><div class=\"dropdown-menu\">");
        StubInternet.catalog.categories().forEach((slug, name) ->
                b.append("<a href=\"").append(r.base()).append("/the-loai/").append(slug).append("\">").append(StubInternet.esc(name)).append("</a>"));
        return b.append("</div></div>").append(body).append("</body></html>").toString();
    }

    static Res list(Req r, List<Title> titles) {
        StringBuilder b = new StringBuilder("<div class=\"movies-list\">");
        for (Title t : titles)
            b.append("<div class=\"movie-item\"><a href=\"").append(detailUrl(r, t)).append("\"><img src=\"").append(Media.thumb(r.base(), t))
                    .append("\"><div class=\"episode-latest\">").append(t.progress()).append("</div><div class=\"score\">").append(t.score)
                    .append("</div><div class=\"name-movie\">").append(StubInternet.esc(t.title)).append("</div></a></div>");
        b.append("</div><div class=\"pagination\"><a class=\"active_page\" href=\"").append(r.base()).append(r.path).append("\">1</a></div>");
        return Res.html(page(r, b.toString()));
    }

    static Res detail(Req r, Title t) {
        StringBuilder b = new StringBuilder("<div class=\"head\"><img src=\"").append(Media.thumb(r.base(), t)).append("\"></div>")
                .append("<h1 class=\"heading_movie\">").append(StubInternet.esc(t.title)).append("</h1>")
                .append("<div class=\"name_other\"><div>Tên khác</div><div>").append(StubInternet.esc(t.other)).append("</div></div>")
                .append("<div class=\"list_cate\">");
        for (String cat : t.categories) b.append("<a href=\"").append(r.base()).append("/the-loai/").append(Catalog.slug(cat)).append("\">").append(StubInternet.esc(cat)).append("</a>");
        b.append("</div><div class=\"update_time\">Năm ").append(t.year).append("</div><div class=\"score\">").append(t.score).append(" - ").append(t.votes)
                .append("</div><div class=\"desc\"><p>").append(StubInternet.esc(t.description)).append("</p></div><div class=\"list_episode\">");
        for (Episode e : t.episodes) b.append("<a href=\"").append(watchUrl(r, e)).append("\">").append(t.isMovie() ? "Full" : "Tập " + e.n).append("</a>");
        b.append("</div><div class=\"bind_movie\">");
        for (Title o : StubInternet.catalog.titles)
            if (o != t && o.slug.startsWith(t.slug.replaceAll("-season-\\d+$", "")))
                b.append("<a href=\"").append(detailUrl(r, o)).append("\">").append(StubInternet.esc(o.title)).append("</a>");
        return Res.html(page(r, b.append("</div>").toString()));
    }

    static Res watch(Req r, Episode e) {
        StringBuilder b = new StringBuilder("<div id=\"video-player\"><iframe src=\"").append(r.base()).append("/play/").append(e.id())
                .append("\" allowfullscreen></iframe>");
        for (String host : e.hosts) b.append("<iframe src=\"").append(VideoHosts.embed(host, e)).append("\" allowfullscreen></iframe>");
        b.append("</div><script>var sources = [{\"file\":\"").append(Media.mp4(r.base(), e, 720)).append("\",\"label\":\"720p\"},{\"file\":\"")
                .append(Media.mp4(r.base(), e, 360)).append("\",\"label\":\"360p\"}];</script>");
        return Res.html(page(r, b.toString()));
    }
}
