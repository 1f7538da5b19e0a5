package unnamed

/** VUIGHE's HTML pages (an anime's page, the genre list of the home page) come through the same service as its JSON API. */
typealias VsubClient = ApiConfig
