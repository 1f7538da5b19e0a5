/*
 * Registers one renderer per service host; each builds its answer from the catalog and returns
 * null for an unknown path: config JSON, a store page with the app version, a country lookup, and
 * a game list with one tap-counter page per game.
 */
package stub.internet;

import java.util.List;
import java.util.Map;
import stub.internet.StubInternet.Req;
import stub.internet.StubInternet.Res;

/**
 * Stand-in for the app's own services: the remote config (config.example, AppConfig), the store
 * page Splash reads the live version from (play.google.com), the IP-country service IpClient calls
 * (api.myip.com) and the game list GameCenterFragment shows with each game's page (1.flygame.io).
 * Values come from the catalog's "config", "store", "ip" and "games" entries.
 */
final class Services {
    static void register() {
        StubInternet.register(Services::config, "config.example");
        StubInternet.register(Services::store, "play.google.com");
        StubInternet.register(Services::ip, "api.myip.com");
        StubInternet.register(Services::games, "1.flygame.io");
    }

    private static Catalog c() { return StubInternet.catalog; }

    static Res config(Req r) {
        return r.path.equals("/remote_config") ? Res.json(c().get("config")) : null;
    }

    static Res store(Req r) {
        if (!r.path.equals("/store/apps/details") || r.q("id").isEmpty()) return null;
        Object app = c().get("store", r.q("id"));
        if (app == null) return Res.status(404);
        String version = String.valueOf(((Map<?, ?>) app).get("version"));
        String name = StubInternet.esc(String.valueOf(((Map<?, ?>) app).get("name")));
        return Res.html("<html><head><title>" + name + " - Apps on Google Play</title></head><body><h1>" + name + "</h1>"
                + "<div>Version <span>" + version + "</span></div>"
                + "<script>AF_initDataCallback({key: 'ds:5', data:[[[\"" + StubInternet.esc(r.q("id")) + "\"]],[[\"" + version + "\"]]]});</script></body></html>");
    }

    static Res ip(Req r) {
        if (!r.path.equals("/")) return null;
        Map<?, ?> ip = (Map<?, ?>) c().get("ip");
        return Res.json(Json.obj("ip", "127.0.0.1", "country", ip.get("country"), "cc", ip.get("cc")));
    }

    static Res games(Req r) {
        List<?> games = (List<?>) c().get("games");
        if (r.path.equals("/games")) {
            StringBuilder b = new StringBuilder("<html><head><title>Games</title></head><body><img class=\"back\" src=\"/img/back.png\">"
                    + "<div class=\"lead\">Play free games</div><ul class=\"games\">");
            for (Object o : games) {
                Map<?, ?> g = (Map<?, ?>) o;
                String slug = Catalog.slug(String.valueOf(g.get("name")));
                b.append("<li class=\"game\"><a href=\"https://1.flygame.io/games/").append(slug).append("\"><b>")
                        .append(StubInternet.esc(String.valueOf(g.get("name")))).append("</b> <i>").append(StubInternet.esc(String.valueOf(g.get("genre"))))
                        .append("</i></a></li>");
            }
            return Res.html(b.append("</ul></body></html>").toString());
        }
        for (Object o : games) {
            Map<?, ?> g = (Map<?, ?>) o;
            String name = String.valueOf(g.get("name"));
            if (r.path.equals("/games/" + Catalog.slug(name)))
                return Res.html("<html><head><title>" + StubInternet.esc(name) + "</title></head><body><h1>" + StubInternet.esc(name) + "</h1>"
                        + "<p>" + StubInternet.esc(String.valueOf(g.get("genre"))) + "</p><button id=\"tap\">Tap</button> <span id=\"score\">0</span>"
                        + "<script>var s=0;document.getElementById('tap').onclick=function(){s++;document.getElementById('score').textContent=s;};</script>"
                        + "</body></html>");
        }
        return null;
    }
}
