package unnamed

import xyz.bralenix.animetv.model.LinkPlay

/** Receives the playable links that a loader or a video-host resolver found. */
interface Callback : ResultCallback<List<LinkPlay>>
