package stub.internet;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stub.internet.Catalog.Episode;
import stub.internet.Catalog.Title;
import stub.internet.StubInternet.Req;
import stub.internet.StubInternet.Res;

/**
 * Stand-in for the page-scraped sources: ani4u.org (/?s= search, div.data detail with the episode
 * list and div#mediaplayer iframe), animet.org (/tim-kiem/ search, div.Content detail, server
 * list and POST /ajax/player iframes, csrf-checked), animez.net (/search, div.anime-info detail,
 * div.video-wrapper -> player -> P2P embed) and tv.zing.vn (/tim-kiem?q=, div.subtray episodes,
 * sources.push({...}) media). Paths follow OtherSites' /phim/{slug}-{id}/ and tap-{n}-{id}.html.
 */
final class PageSites {
    /**
     * One token is made when the class loads and is used on every page and in every /ajax/player
     * check until the process ends. It never varies between sessions the way a per-session CSRF
     * token does.
     */
    private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");

    static void register() {
        StubInternet.register(PageSites::ani4u, "ani4u.org");
        StubInternet.register(PageSites::animet, "animet.org");
        StubInternet.register(PageSites::animez, "animez.net");
        StubInternet.register(PageSites::zing, "tv.zing.vn");
    }

    private static Catalog c() { return StubInternet.catalog; }

    private static String esc(String s) { return StubInternet.esc(s); }

    private static Res html(String body) { return Res.html("<html><head><meta name=\"csrf-token\" content=\"" + TOKEN + "\"></head><body>" + body + "</body></html>"); }

    static Res ani4u(Req r) {
        if (r.path.equals("/") && r.query.containsKey("s")) {
            StringBuilder b = new StringBuilder("<div class=\"items\">");
            for (Title t : c().search(r.q("s")))
                b.append("<div class=\"item\"><a href=\"").append(OtherSites.titleUrl(r, t)).append("\"><img src=\"").append(Media.thumb(r.base(), t))
                        .append("\"></a><h2>").append(esc(t.title)).append("</h2></div>");
            return html(b.append("</div>").toString());
        }
        Title t = OtherSites.titleIn(r.path);
        if (t == null) return null;
        Episode e = OtherSites.episodeIn(r.path);
        if (e == null) e = t.episodes.get(0);
        StringBuilder b = new StringBuilder("<div class=\"data\"><h1>").append(esc(t.title)).append("</h1><span>").append(t.isMovie() ? "Movie" : "TV Series")
                .append("</span> <span>").append(t.year).append("</span> <a href=\"").append(OtherSites.episodeUrl(r, t.episodes.get(0))).append("\" class=\"xemphimnow\">Xem phim</a></div>")
                .append("<div class=\"episodelist\">");
        for (Episode o : t.episodes) b.append("<a class=\"ep\" href=\"").append(OtherSites.episodeUrl(r, o)).append("\">Tập ").append(o.label()).append("</a>");
        b.append("</div><div id=\"mediaplayer\"><iframe src=\"").append(VideoHosts.embed(e.hosts.get(0), e)).append("\" allowfullscreen></iframe></div>");
        return html(b.toString());
    }

    static Res animet(Req r) {
        if (r.path.startsWith("/tim-kiem/")) return cards(r, c().search(r.path.substring(10).replace(".html", "")));
        if (r.path.startsWith("/ajax/player")) {
            if (!TOKEN.equals(r.header("X-CSRF-TOKEN"))) return Res.status(419);
            Episode e = c().episode(Catalog.num(r.q("episode_id")));
            int server = Catalog.num(r.q("server"));
            if (e == null || e.title.id != Catalog.num(r.q("movie_id")) || server < 1 || server > e.hosts.size()) return Res.html("");
            return Res.html("<div class=\"player\"><iframe width=\"100%\" height=\"100%\" src=\"" + r.base() + "/embed/" + e.id() + "/" + server + "\" allowfullscreen></iframe></div>");
        }
        Matcher m = Pattern.compile("/embed/(\\d+)/(\\d+)").matcher(r.path);
        if (m.matches()) {
            Episode e = c().episode(Integer.parseInt(m.group(1)));
            int server = Integer.parseInt(m.group(2));
            return e == null || server > e.hosts.size() ? null : html("<iframe src=\"" + VideoHosts.embed(e.hosts.get(server - 1), e) + "\" allowfullscreen></iframe>");
        }
        m = Pattern.compile("/xem-phim/[a-z0-9-]+?-(\\d+)\\.(\\d+)\\.html").matcher(r.path);
        if (m.matches()) {
            Episode e = c().episode(Integer.parseInt(m.group(2)));
            if (e == null || e.title.id != Integer.parseInt(m.group(1))) return null;
            StringBuilder b = new StringBuilder("<div class=\"server-item\">");
            for (int k = 0; k < e.hosts.size(); k++)
                b.append("<span class=\"btn btn-sm\" data-index=\"").append(k + 1).append("\">").append(e.hosts.get(k).toUpperCase()).append("</span>");
            return html(b.append("</div>").append(episodes(r, e.title)).toString());
        }
        Title t = OtherSites.titleIn(r.path);
        if (t == null) return null;
        if (r.path.endsWith("/xem-phim.html")) return html(episodes(r, t));
        return html("<div class=\"Content\"><h1>" + esc(t.title) + "</h1><ul><li><a href=\"/phim-nam/" + t.year + "\">" + t.year + "</a></li><li class=\"AAIco-adjust\">"
                + (t.isMovie() ? "1/1" : t.episodes.size() + "/" + t.total()) + "</li></ul><a class=\"watch_button_more\" href=\"" + OtherSites.titleUrl(r, t) + "xem-phim.html\">Xem</a></div>");
    }

    private static String episodes(Req r, Title t) {
        StringBuilder b = new StringBuilder("<div class=\"server-group\">");
        for (Episode e : t.episodes)
            b.append("<a href=\"").append(r.base()).append("/xem-phim/").append(t.slug).append('-').append(t.id).append('.').append(e.id()).append(".html\">")
                    .append(t.isMovie() ? "Full" : String.valueOf(e.n)).append("</a>");
        return b.append("</div>").toString();
    }

    private static Res cards(Req r, List<Title> titles) {
        StringBuilder b = new StringBuilder();
        for (Title t : titles) b.append("<div class=\"ss-info\"><a href=\"").append(OtherSites.titleUrl(r, t)).append("\">").append(esc(t.title)).append("</a></div>");
        return html(b.toString());
    }

    static Res animez(Req r) {
        if (r.path.equals("/search")) {
            StringBuilder b = new StringBuilder();
            for (Title t : c().search(r.q("keyword")))
                b.append("<div class=\"block\"><a href=\"").append(OtherSites.titleUrl(r, t)).append("\"><img src=\"").append(Media.thumb(r.base(), t))
                        .append("\"></a><div class=\"caption\">").append(esc(t.title)).append("</div></div>");
            return html(b.toString());
        }
        Matcher m = Pattern.compile("/player/(\\d+)").matcher(r.path);
        if (m.matches() && c().episode(Integer.parseInt(m.group(1))) != null)
            return html("<iframe src=\"" + VideoHosts.embed("embedplayer", c().episode(Integer.parseInt(m.group(1)))) + "\" allowfullscreen></iframe>");
        Title t = OtherSites.titleIn(r.path);
        if (t == null) return null;
        Episode e = OtherSites.episodeIn(r.path);
        StringBuilder b = new StringBuilder("<h1>").append(esc(t.title)).append("</h1><div class=\"anime-info\"><i class=\"fa fa-calendar\"></i> ").append(t.year)
                .append("</div><div class=\"anime-info\">Tập ").append(t.isMovie() ? "1/1" : t.episodes.size() + "/" + t.total()).append("</div><div class=\"anime-info\">");
        if (!t.isMovie()) for (Episode o : t.episodes)
            b.append("<a data-toggle=\"tooltip\" href=\"").append(OtherSites.episodeUrl(r, o)).append("\">").append(o.n).append("</a>");
        b.append("</div><a class=\"btn btn-outline-success\" href=\"").append(OtherSites.episodeUrl(r, t.episodes.get(0))).append("\">Xem</a>")
                .append("<div class=\"video-wrapper\"><iframe src=\"").append(r.base()).append("/player/").append((e == null ? t.episodes.get(0) : e).id()).append("\"></iframe></div>");
        return html(b.toString());
    }

    static Res zing(Req r) {
        if (r.path.equals("/tim-kiem")) {
            StringBuilder b = new StringBuilder();
            for (Title t : c().search(r.q("q")))
                b.append("<div class=\"item\"><a href=\"/series/").append(t.slug).append('-').append(t.id).append("\"><img src=\"").append(Media.thumb(r.base(), t))
                        .append("\"></a><div class=\"box-description\"><a href=\"/series/").append(t.slug).append('-').append(t.id).append("\">").append(esc(t.title))
                        .append("</a><div class=\"info-detail\">Năm ").append(t.year).append(" | ").append(OtherSites.progress(t)).append("</div></div></div>");
            return html(b.toString());
        }
        Matcher m = Pattern.compile("/series/[a-z0-9-]+?-(\\d+)").matcher(r.path);
        if (m.matches() && c().byId(Integer.parseInt(m.group(1))) != null) {
            Title t = c().byId(Integer.parseInt(m.group(1)));
            Object en = c().get("countries", t.country);
            StringBuilder b = new StringBuilder("<h1>").append(esc(t.title)).append("</h1><div class=\"tag\"><strong>Quốc gia:</strong> ").append(esc(t.country))
                    .append(en == null ? "" : ", " + en).append("</div>");
            for (Episode e : t.episodes)
                b.append("<div class=\"subtray\"><a href=\"/video/").append(t.slug).append("-tap-").append(e.label().toLowerCase()).append('-').append(e.id())
                        .append(".html\"><h4 class=\"title\">").append(t.isMovie() ? "Full" : "Tập " + e.n).append("</h4></a></div>");
            return html(b.toString());
        }
        m = Pattern.compile("/video/[a-z0-9-]+-(\\d+)\\.html").matcher(r.path);
        if (!m.matches() || c().episode(Integer.parseInt(m.group(1))) == null) return null;
        Episode e = c().episode(Integer.parseInt(m.group(1)));
        StringBuilder b = new StringBuilder("<div id=\"player\"></div><script>var sources = [];\n");
        int k = 0;
        for (int q : new int[]{720, 360})
            b.append("sources.push({label: \"").append(q).append("p\", isHD: ").append(q >= 720).append(", source: \"").append(Media.mp4(r.base(), e, q).substring(6))
                    .append("\", index: ").append(k++).append("});\n");
        return html(b.append("</script>").toString());
    }
}
