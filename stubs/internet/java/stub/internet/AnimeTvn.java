package stub.internet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stub.internet.Catalog.Episode;
import stub.internet.Catalog.Title;
import stub.internet.StubInternet.Req;
import stub.internet.StubInternet.Res;

/**
 * Stand-in for animetvn.tv (ANIMETVN): home and /the-loai/ lists (div.film-list, genres in the
 * third ul.dropdown-menu), the /bang-xep-hang.html ranking (ul.rank-film-list),
 * POST /ajax/search, /thong-tin-phim/ detail pages (div._info_wrap),
 * /xem-phim/ watch pages (ul.listep) and POST /ajax/getExtraLinks + /ajax/getExtraLink, which
 * check the page's csrf token and give the stream and the video hosts' (coded) embeds.
 */
final class AnimeTvn {
    private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");

    static void register() {
        StubInternet.register(AnimeTvn::serve, "animetvn.tv");
    }

    static Res serve(Req r) {
        Catalog c = StubInternet.catalog;
        String p = r.path;
        if (p.startsWith("/ajax/") && !TOKEN.equals(r.header("X-CSRF-TOKEN"))) return Res.status(419);
        if (p.equals("/bang-xep-hang.html")) {
            StringBuilder b = new StringBuilder("<ul class=\"rank-film-list\">");
            for (Title t : c.ranked())
                b.append("<li class=\"item\"><a href=\"").append(r.base()).append("/thong-tin-phim/f").append(t.id).append('-').append(t.slug).append(".html\"><img class=\"thumb\" src=\"")
                        .append(Media.thumb(r.base(), t)).append("\"><h3 class=\"title\">").append(StubInternet.esc(t.title)).append("</h3></a><div class=\"viewed\"><span>Lượt xem:</span> ")
                        .append(t.votes).append("</div><div class=\"film_deatail\"><span>Nội dung:</span> ").append(StubInternet.esc(t.description))
                        .append("</div><div class=\"time\"><span>Tập:</span> ").append(t.isMovie() ? "Movie" : t.episodes.size() + "/" + ("??".equals(t.total()) ? "???" : t.total())).append("</div></li>");
            return Res.html(page(b.append("</ul>").toString()));
        }
        if (p.equals("/")) return Res.html(page(list(r, c.titles)));
        if (p.equals("/ajax/search")) {
            String key = r.form.containsKey("key") ? r.form.get("key") : r.body.replaceAll("(?s).*key\"?\\s*[:=]\\s*\"?([^\"&}]*).*", "$1");
            return Res.html(list(r, c.search(key)));
        }
        if (p.equals("/ajax/getExtraLinks")) {
            Episode e = c.episode(Catalog.num(r.q("epid")));
            if (e == null) return Res.json(Json.obj("links", new ArrayList<>()));
            List<Object> links = new ArrayList<>();
            links.add(Json.obj("id", "s" + e.id(), "link", Media.master(r.base(), e, "abs"), "name", "TVN"));
            for (String host : e.hosts)
                links.add(Json.obj("id", host + e.id(), "link", Base64.getEncoder().encodeToString(VideoHosts.embed(host, e).getBytes(StandardCharsets.UTF_8)), "name", host));
            return Res.json(Json.obj("links", links));
        }
        if (p.equals("/ajax/getExtraLink")) {
            try {
                return Res.json(Json.obj("link", new String(Base64.getDecoder().decode(r.q("link")), StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException bad) {
                return Res.json(Json.obj("link", ""));
            }
        }
        Matcher m = Pattern.compile("/the-loai/([a-z0-9-]+)\\.html").matcher(p);
        if (m.matches()) return Res.html(page(list(r, c.inCategory(m.group(1)))));
        m = Pattern.compile("/thong-tin-phim/f(\\d+)-[a-z0-9-]+\\.html").matcher(p);
        if (m.matches() && c.byId(Integer.parseInt(m.group(1))) != null) return Res.html(page(detail(r, c.byId(Integer.parseInt(m.group(1))))));
        m = Pattern.compile("/xem-phim/f\\d+-[a-z0-9-]+/tap-[a-z0-9]+-(\\d+)\\.html").matcher(p);
        if (m.matches() && c.episode(Integer.parseInt(m.group(1))) != null) return Res.html(page(watch(r, c.episode(Integer.parseInt(m.group(1))))));
        return null;
    }

    private static String watchUrl(Req r, Episode e) {
        return r.base() + "/xem-phim/f" + e.title.id + "-" + e.title.slug + "/tap-" + e.label().toLowerCase() + "-" + e.id() + ".html";
    }

    private static String page(String body) {
        StringBuilder b = new StringBuilder("<html><head><meta name=\"csrf-token\" content=\"").append(TOKEN).append("\"></head><body>")
                .append("<ul class=\"dropdown-menu\"><li>Anime</li></ul><ul class=\"dropdown-menu\"><li>Năm</li></ul><ul class=\"dropdown-menu\">");
        StubInternet.catalog.categories().forEach((slug, name) ->
                b.append("<div class=\"col-xs-12\"><a href=\"https://animetvn.tv/the-loai/").append(slug).append(".html\">").append(StubInternet.esc(name)).append("</a></div>"));
        return b.append("</ul>").append(body).append("</body></html>").toString();
    }

    static String list(Req r, List<Title> titles) {
        StringBuilder b = new StringBuilder("<div class=\"film-list\">");
        for (Title t : titles)
            b.append("<div class=\"film_item\"><a href=\"").append(r.base()).append("/thong-tin-phim/f").append(t.id).append('-').append(t.slug)
                    .append(".html\"><img src=\"").append(Media.thumb(r.base(), t)).append("\"><span class=\"tooltip_title\">").append(StubInternet.esc(t.title))
                    .append("</span></a><div class=\"mode\"><span class=\"viewed\">").append(t.id * 1000 + 37).append("</span><span class=\"year\">")
                    .append(t.year).append("</span><span class=\"time\">").append(t.isMovie() ? "1/1" : t.episodes.size() + "/" + ("??".equals(t.total()) ? "???" : t.total()))
                    .append("</span></div></div>");
        return b.append("</div>").toString();
    }

    static String detail(Req r, Title t) {
        StringBuilder b = new StringBuilder("<div class=\"_info_wrap\"><h2>").append(StubInternet.esc(t.title)).append("</h2><h3 class=\"name-eng\">")
                .append(StubInternet.esc(t.alt)).append("</h3><ul class=\"more-info\"><li class=\"has-color\"><i class=\"fa fa-list\"></i> ");
        for (String cat : t.categories) b.append("<a href=\"").append(r.base()).append("/the-loai/").append(Catalog.slug(cat)).append(".html\">").append(StubInternet.esc(cat)).append("</a> ");
        b.append("</li><li class=\"has-color\"><i class=\"fa fa-calendar\"></i> ").append(t.year).append("</li></ul><span class=\"rating-text\">").append(t.score)
                .append("</span><span class=\"count-rating-num\">").append(t.votes).append("</span><div class=\"content\">").append(StubInternet.esc(t.description))
                .append("</div><a class=\"play-now\" href=\"").append(watchUrl(r, t.episodes.get(0))).append("\">Xem ngay</a></div>");
        return b.toString();
    }

    static String watch(Req r, Episode e) {
        StringBuilder b = new StringBuilder("<div id=\"player\"></div><ul class=\"listep\">");
        for (Episode o : e.title.episodes)
            b.append("<li><a href=\"").append(watchUrl(r, o)).append("\">").append(e.title.isMovie() ? "Full" : String.format("%02d", o.n)).append("</a></li>");
        return b.append("</ul>").toString();
    }
}
