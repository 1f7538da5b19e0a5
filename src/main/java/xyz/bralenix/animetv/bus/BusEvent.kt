package xyz.bralenix.animetv.bus

/**
 * Events the player posts on the EventBus: the episode being played changed, and the watch
 * progress of an episode was saved.
 */
enum class BusEvent {
    CHANGED_CURRENT_EPISODE,
    UPDATE_PROGRESS_PLAY_EPISODES
}
