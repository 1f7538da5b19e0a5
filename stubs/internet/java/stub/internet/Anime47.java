package stub.internet;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stub.internet.Catalog.Episode;
import stub.internet.Catalog.Title;
import stub.internet.StubInternet.Req;
import stub.internet.StubInternet.Res;

/**
 * Stand-in for anime47.com (ANIME47): home, /the-loai/ and /tim-kiem/?keyword= lists
 * (ul#movie-last-movie), /phim/{slug}/m{id}.html detail pages and /xem-phim/{slug}/e{id}.html
 * watch pages (div[data-type=watch] episodes, a "file" sources script and video-host iframes).
 */
final class Anime47 {
    static void register() {
        StubInternet.register(Anime47::serve, "anime47.com");
    }

    static Res serve(Req r) {
        Catalog c = StubInternet.catalog;
        String p = r.path;
        if (p.equals("/")) return list(r, c.titles);
        if (p.startsWith("/tim-kiem")) return list(r, c.search(r.q("keyword")));
        Matcher m = Pattern.compile("/the-loai/([a-z0-9-]+)\\.html").matcher(p);
        if (m.matches()) return list(r, c.inCategory(m.group(1)));
        m = Pattern.compile("/phim/[a-z0-9-]+/m(\\d+)\\.html").matcher(p);
        if (m.matches() && c.byId(Integer.parseInt(m.group(1))) != null) return detail(r, c.byId(Integer.parseInt(m.group(1))));
        m = Pattern.compile("/xem-phim/[a-z0-9-]+/e(\\d+)\\.html").matcher(p);
        if (m.matches() && c.episode(Integer.parseInt(m.group(1))) != null) return watch(r, c.episode(Integer.parseInt(m.group(1))));
        return null;
    }

    private static String detailPath(Title t) { return "/phim/" + t.slug + "/m" + t.id + ".html"; }

    private static String watchPath(Episode e) { return "/xem-phim/" + e.title.slug + "/e" + e.id() + ".html"; }

    private static String page(String body) {
        StringBuilder b = new StringBuilder("<html><body><ul class=\"menu\">");
        StubInternet.catalog.categories().forEach((slug, name) ->
                b.append("<li><a href=\"./the-loai/").append(slug).append(".html\">").append(StubInternet.esc(name)).append("</a></li>"));
        return b.append("</ul>").append(body).append("</body></html>").toString();
    }

    static Res list(Req r, List<Title> titles) {
        StringBuilder b = new StringBuilder("<ul id=\"movie-last-movie\">");
        for (Title t : titles)
            b.append("<li><a href=\".").append(detailPath(t)).append("\"><div class=\"public-film-item-thumb\" style=\"background-image:url('")
                    .append(Media.thumb(r.base(), t)).append("')\"></div><span class=\"ribbon\">").append(t.isMovie() ? "Full" : t.episodes.size() + "/" + t.total())
                    .append("</span><div class=\"movie-title-1\">").append(StubInternet.esc(t.title)).append(" | ").append(StubInternet.esc(t.alt))
                    .append("</div><span class=\"viewed-right\">").append(t.id * 1000 + 37).append(" lượt xem</span></a></li>");
        b.append("</ul><ul class=\"pagination\"><li class=\"active\"><a href=\"./\">1</a></li></ul>");
        return Res.html(page(b.toString()));
    }

    static Res detail(Req r, Title t) {
        StringBuilder b = new StringBuilder("<div class=\"movie-l-img\"><img src=\"").append(Media.thumb(r.base(), t)).append("\"></div>")
                .append("<h1><span class=\"title-1\">").append(StubInternet.esc(t.title)).append("</span><span class=\"title-2\">").append(StubInternet.esc(t.alt))
                .append("</span><span class=\"title-year\">(").append(t.year).append(")</span></h1><a class=\"btn-red\" href=\".")
                .append(watchPath(t.episodes.get(0))).append("\">Xem phim</a><div class=\"movie-meta-info\"><dl><dd class=\"imdb\">")
                .append(t.isMovie() ? "Full" : t.episodes.size() + "/" + t.total()).append("</dd><dd>");
        for (String cat : t.categories) b.append("<a href=\"./the-loai/").append(Catalog.slug(cat)).append(".html\">").append(StubInternet.esc(cat)).append("</a> ");
        b.append("</dd></dl></div><div class=\"news-article\">").append(StubInternet.esc(t.description)).append("</div>")
                .append("<div class=\"CSSTableGenerator\"><table><tr><td>#</td><td>Phim</td></tr>");
        String base = t.slug.replaceAll("-season-\\d+$", "");
        int k = 1;
        for (Title o : StubInternet.catalog.titles)
            if (o.slug.startsWith(base))
                b.append("<tr><td>").append(k++).append("</td><td><a href=\"").append(detailPath(o)).append("\">").append(StubInternet.esc(o.title)).append("</a></td></tr>");
        return Res.html(page(b.append("</table></div>").toString()));
    }

    static Res watch(Req r, Episode e) {
        StringBuilder b = new StringBuilder("<div data-type=\"watch\"><div class=\"episodes\">");
        for (Episode o : e.title.episodes)
            b.append("<a href=\".").append(watchPath(o)).append("\">").append(e.title.isMovie() ? "Full" : String.format("%02d", o.n)).append("</a>");
        b.append("</div></div><div id=\"player\">");
        for (String host : e.hosts) b.append("<iframe src=\"").append(VideoHosts.embed(host, e)).append("\"></iframe>");
        b.append("</div><script>var player = jwplayer('player').setup({sources: [{\"file\": \"").append(Media.master(r.base(), e, "abs"))
                .append("\", \"type\": \"hls\"}, {\"file\": \"").append(Media.mp4(r.base(), e, 720)).append("\", \"label\": \"720p\"}]});</script>");
        return Res.html(page(b.toString()));
    }
}
