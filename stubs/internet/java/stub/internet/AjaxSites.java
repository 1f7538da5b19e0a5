/*
 * Registers three host handlers with StubInternet that build HTML and JSON from the shared
 * catalog; any path that names no title gives null. Episode links are carried as base64 of
 * "id|api" or "id|host". The animevietsub player decodes them, answers "api" with 720p and 360p
 * mp4 files only when the title id matches, and otherwise answers with an embed link. The other
 * two players give empty HTML when the episode is unknown or filmID is not its title.
 */
package stub.internet;

import java.util.List;
import stub.internet.Catalog.Episode;
import stub.internet.Catalog.Title;
import stub.internet.StubInternet.Req;
import stub.internet.StubInternet.Res;

/**
 * Stand-in for the sources whose player answers POST /ajax/player: animevietsub.tv (plain http;
 * ajax search, server list by episodeId, then api files or an embed by link hash),
 * hayghes.com (/tim-kiem/ articles, filmID/episodeID/playTech in the episode page, a sources
 * array + P2P iframe) and motanime.com (/tim-kiem/ cards, div.episodes, jwplayer sources).
 */
final class AjaxSites {
    static void register() {
        StubInternet.register(AjaxSites::animevietsub, "animevietsub.tv");
        StubInternet.register(AjaxSites::hayghe, "hayghes.com");
        StubInternet.register(AjaxSites::motanime, "motanime.com");
    }

    private static Catalog c() { return StubInternet.catalog; }

    private static String esc(String s) { return StubInternet.esc(s); }

    private static Res html(String body) { return Res.html("<html><body>" + body + "</body></html>"); }

    private static String script(Title t, Episode e) {
        return "<script>\nvar filmID = '" + t.id + "';\nvar episodeID = '" + (e == null ? "" : e.id()) + "';\nvar playTech = 'all';\n</script>";
    }

    /** Episode links as "Tập 01" anchors; attrs adds per-episode attributes. */
    private static String episodeList(Req r, Title t, String ul, boolean relative) {
        StringBuilder b = new StringBuilder("<ul class=\"").append(ul).append("\">");
        for (Episode e : t.episodes) {
            String url = OtherSites.episodeUrl(r, e);
            b.append("<li><a id=\"").append(e.id()).append("\" data-id=\"").append(e.id()).append("\" data-hash=\"").append(OtherSites.b64(e.id() + "|api"))
                    .append("\" href=\"").append(relative ? url.substring(r.base().length()) : url).append("\">")
                    .append(t.isMovie() ? "Full" : String.format("Tập %02d", e.n)).append("</a></li>");
        }
        return b.append("</ul>").toString();
    }

    static Res animevietsub(Req r) {
        if (r.path.equals("/ajax/search")) {
            StringBuilder b = new StringBuilder();
            for (Title t : c().search(r.q("keysearch")))
                b.append("<div class=\"ss-info\"><a href=\"").append(OtherSites.titleUrl(r, t)).append("\">").append(esc(t.title)).append(" (").append(t.year)
                        .append(")</a><p>").append(OtherSites.progress(t)).append("</p></div>");
            return html(b.toString());
        }
        if (r.path.equals("/ajax/player")) {
            if (r.form.containsKey("episodeId")) {
                Episode e = c().episode(Catalog.num(r.q("episodeId")));
                if (e == null) return Res.json(Json.obj("success", 0, "html", ""));
                StringBuilder b = new StringBuilder("<a data-href=\"" + OtherSites.b64(e.id() + "|api") + "\" data-play=\"api\" data-id=\"0\">VIP</a>");
                for (int k = 0; k < e.hosts.size(); k++)
                    b.append("<a data-href=\"").append(OtherSites.b64(e.id() + "|" + e.hosts.get(k))).append("\" data-play=\"embed\" data-id=\"").append(k + 1)
                            .append("\">").append(e.hosts.get(k).toUpperCase()).append("</a>");
                return Res.json(Json.obj("success", 1, "html", b.toString()));
            }
            String[] link = OtherSites.unb64(r.q("link")).split("\\|");
            Episode e = link.length == 2 ? c().episode(Catalog.num(link[0])) : null;
            if (e == null) return Res.json(Json.obj("success", 0));
            if (link[1].equals("api")) {
                if (e.title.id != Catalog.num(r.q("id"))) return Res.json(Json.obj("success", 0));
                String media = Media.mp4(r.base(), e, 720).substring(5);
                return Res.json(Json.obj("success", 1, "playTech", "api", "link", List.of(Json.obj("file", media, "label", "720p", "type", "mp4"),
                        Json.obj("file", Media.mp4(r.base(), e, 360).substring(5), "label", "360p", "type", "mp4"))));
            }
            return Res.json(Json.obj("success", 1, "playTech", "embed", "link", VideoHosts.embed(link[1], e)));
        }
        Title t = OtherSites.titleIn(r.path);
        if (t == null) return null;
        if (r.path.endsWith("/xem-phim.html")) return html(episodeList(r, t, "list-episode", false));
        return html("<h1 class=\"Title\">" + esc(t.title) + "</h1><h2 class=\"SubTitle\">" + esc(t.title + ", " + t.other) + "</h2><span class=\"Date\">" + t.year
                + "</span><span class=\"Time\">" + (t.isMovie() ? "Full" : t.episodes.size() + "/" + t.total() + " tập") + "</span><a class=\"watch_button_more\" href=\""
                + OtherSites.titleUrl(r, t) + "xem-phim.html\">Xem</a>" + script(t, null));
    }

    static Res hayghe(Req r) {
        if (r.path.startsWith("/tim-kiem/")) {
            StringBuilder b = new StringBuilder();
            for (Title t : c().search(r.path.substring(10)))
                b.append("<article><a href=\"").append(OtherSites.titleUrl(r, t)).append("\"><h2 class=\"Title\">").append(esc(t.title)).append("</h2></a><span class=\"Year\">")
                        .append(t.year).append("</span><div class=\"anime-extras\">").append(t.isMovie() ? "Full HD" : "Tập " + t.episodes.size()).append("</div></article>");
            return html(b.toString());
        }
        if (r.path.equals("/ajax/player")) {
            Episode e = c().episode(Catalog.num(r.q("EpisodeID")));
            if (e == null || e.title.id != Catalog.num(r.q("filmID"))) return Res.text("text/html", "");
            return Res.text("text/html", "<script>var sources = " + Json.write(List.of(Json.obj("file", Media.mp4(r.base(), e, 720), "label", "720p", "type", "mp4"),
                    Json.obj("file", Media.master(r.base(), e, "path"), "label", "720p", "type", "hls"))) + ";</script>\n<iframe src=\""
                    + VideoHosts.embed("embedplayer", e) + "\" allowfullscreen></iframe>");
        }
        Title t = OtherSites.titleIn(r.path);
        if (t == null) return null;
        Episode e = OtherSites.episodeIn(r.path);
        if (e != null) return html(episodeList(r, t, "list-episode", true) + script(t, e));
        return html("<h1>" + esc(t.title) + "</h1><h2 class=\"SubTitle\">" + esc(t.other) + "</h2><a class=\"watch_button_more\" href=\""
                + OtherSites.episodeUrl(r, t.episodes.get(0)) + "\">Xem</a>" + script(t, null));
    }

    static Res motanime(Req r) {
        if (r.path.startsWith("/tim-kiem/")) {
            StringBuilder b = new StringBuilder("<div class=\"anime-item\">");
            for (Title t : c().search(r.path.substring(10)))
                b.append("<div class=\"anime\"><a href=\"").append(OtherSites.titleUrl(r, t)).append("\"><span class=\"name\">").append(esc(t.title))
                        .append("</span></a><span class=\"badge badge-primary\">").append(t.year).append("</span><span class=\"episodes\">").append(OtherSites.progress(t))
                        .append("</span></div>");
            return html(b.append("</div>").toString());
        }
        if (r.path.equals("/ajax/player")) {
            Episode e = c().episode(Catalog.num(r.q("EpisodeID")));
            if (e == null || e.title.id != Catalog.num(r.q("filmID"))) return Res.text("text/html", "");
            return Res.text("text/html", "<div id=\"player\"></div><script>jwplayer('player').setup({sources: [{file: \"" + Media.mp4(r.base(), e, 720)
                    + "\", label: \"720p\", type: \"mp4\"},{file: \"" + Media.mp4(r.base(), e, 360) + "\", label: \"360p\", type: \"mp4\"}]});</script>");
        }
        Title t = OtherSites.titleIn(r.path);
        if (t == null) return null;
        if (r.path.endsWith("/xem-phim.html")) return html("<div class=\"episodes\">" + episodeList(r, t, "eps", true) + "</div>");
        return html("<div id=\"anime\"><h1>" + esc(t.title) + "</h1><blockquote><span class=\"blockquote-footer\">" + esc(t.description) + "</span></blockquote>"
                + "<a class=\"btn btn-sm\" href=\"" + OtherSites.titleUrl(r, t) + "xem-phim.html\">Xem</a></div>" + script(t, null));
    }
}
