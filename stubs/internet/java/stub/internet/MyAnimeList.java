package stub.internet;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stub.internet.Catalog.Episode;
import stub.internet.Catalog.Title;
import stub.internet.StubInternet.Req;
import stub.internet.StubInternet.Res;

/**
 * Stand-in for myanimelist.net (MYANIMELIST): the prefix search JSON, /anime/{id}/{Name} pages
 * (title, synopsis, information sidebar, genres), their /episode lists and the /anime.php genre
 * list. Genre names are the English names of the catalog's "genres" map.
 */
final class MyAnimeList {
    static void register() {
        StubInternet.register(MyAnimeList::serve, "myanimelist.net");
    }

    private static String genre(String category) {
        Object en = StubInternet.catalog.get("genres", category);
        return en == null ? category : en.toString();
    }

    private static String url(Title t) { return "https://myanimelist.net/anime/" + t.id + "/" + t.title.replace(' ', '_'); }

    private static String genreLink(String category) {
        List<String> all = new ArrayList<>(StubInternet.catalog.categories().values());
        // The genre id here is the category's position in the catalog plus one, not the site's
        // fixed genre id, and a category that is not among the catalog's categories gets id 0.
        return "https://myanimelist.net/anime/genre/" + (all.indexOf(category) + 1) + "/" + genre(category).replace(' ', '_');
    }

    static Res serve(Req r) {
        Catalog c = StubInternet.catalog;
        if (r.path.equals("/search/prefix.json")) {
            List<Object> items = new ArrayList<>();
            for (Title t : c.search(r.q("keyword")))
                items.add(Json.obj("id", t.id, "type", "anime", "name", t.title, "url", url(t), "image_url", Media.thumb(r.base(), t),
                        "payload", Json.obj("media_type", t.isMovie() ? "Movie" : "TV", "start_year", t.year, "aired", String.valueOf(t.year),
                                "score", t.score, "status", status(t))));
            return Res.json(Json.obj("categories", List.of(Json.obj("type", "anime", "items", items))));
        }
        if (r.path.equals("/anime.php")) {
            StringBuilder b = new StringBuilder("<html><body><div class=\"genre-link\">");
            for (String cat : c.categories().values())
                b.append("<a class=\"genre-name-link\" href=\"").append(genreLink(cat).substring(23)).append("\">").append(genre(cat))
                        .append(" (").append(c.inCategory(Catalog.slug(cat)).size()).append(")</a>");
            return Res.html(b.append("</div></body></html>").toString());
        }
        Matcher m = Pattern.compile("/anime/(\\d+)(/[^/]*)?(/episode)?/?").matcher(r.path);
        if (!m.matches() || c.byId(Integer.parseInt(m.group(1))) == null) return null;
        Title t = c.byId(Integer.parseInt(m.group(1)));
        if (m.group(3) != null) {
            StringBuilder b = new StringBuilder("<html><body><table class=\"episode_list\">");
            for (Episode e : t.episodes)
                b.append("<tr class=\"episode-list-data\"><td class=\"episode-number\">").append(e.n).append("</td><td class=\"episode-title\"><a href=\"")
                        .append(url(t)).append("/episode/").append(e.n).append("\">").append(StubInternet.esc(e.name)).append("</a></td></tr>");
            return Res.html(b.append("</table></body></html>").toString());
        }
        // Aired is always April 1 of the title's year, and Status has only two values. The real
        // site shows actual air dates and also marks titles as Not yet aired.
        StringBuilder b = new StringBuilder("<html><body><h1 class=\"title-name\"><strong>").append(StubInternet.esc(t.title)).append("</strong></h1>")
                .append("<img itemprop=\"image\" data-src=\"").append(Media.thumb(r.base(), t)).append("\"><div class=\"score-label\">").append(t.score).append("</div>")
                .append(pad("English:", t.alt)).append(pad("Synonyms:", t.other)).append(pad("Type:", t.isMovie() ? "Movie" : "TV"))
                .append(pad("Episodes:", "??".equals(t.total()) ? "Unknown" : t.total())).append(pad("Status:", status(t)))
                .append(pad("Aired:", "Apr 1, " + t.year)).append("<div class=\"spaceit_pad\"><span class=\"dark_text\">Genres:</span>");
        for (String cat : t.categories)
            b.append("<a href=\"").append(genreLink(cat).substring(23)).append("\"><span itemprop=\"genre\">").append(genre(cat)).append("</span></a> ");
        return Res.html(b.append("</div><p itemprop=\"description\">").append(StubInternet.esc(t.description)).append("</p></body></html>").toString());
    }

    private static String status(Title t) { return "ongoing".equals(t.status) ? "Currently Airing" : "Finished Airing"; }

    private static String pad(String label, String value) {
        return "<div class=\"spaceit_pad\"><span class=\"dark_text\">" + label + "</span> " + StubInternet.esc(value) + "</div>";
    }
}
