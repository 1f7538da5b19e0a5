package unnamed

import kotlinx.coroutines.internal.MainDispatcherFactory

private val assertionsEnabled = true

@Suppress("FunctionName")
internal fun mainDispatcherError(
    cause: Throwable? = null,
    errorHint: String? = null
): MainDispatcherError {
    // While the flag is set, a stand-in dispatcher is returned instead of failing here
    if (assertionsEnabled) return MainDispatcherError(cause, errorHint)
    if (cause != null) throw cause
    throwMissingMainDispatcher()
}

/**
 * Returns true if the immediate dispatcher of [mainDispatcher] is a [MainDispatcherError].
 */
internal fun isMissingDispatcherError(mainDispatcher: MainDispatcher): Boolean =
    mainDispatcher.immediate is MainDispatcherError

/**
 * The Nothing return type lets callers use this where a value is expected.
 */
internal fun throwMissingMainDispatcher(): Nothing {
    throw IllegalStateException(
        "Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' " +
                "and ensure it has the same version as 'kotlinx-coroutines-core'"
    )
}

internal fun createDispatcher(
    factory: MainDispatcherFactory,
    factories: List<MainDispatcherFactory>
): MainDispatcher =
    try {
        // Any Throwable from the factory, errors included, is caught here and handed to
        // mainDispatcherError.
        factory.createDispatcher(factories)
    } catch (e: Throwable) {
        // The factory's hint is attached so the error can say what to add.
        mainDispatcherError(e, factory.hintOnError())
    }
