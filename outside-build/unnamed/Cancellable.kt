package unnamed

/**
 * Un elemento che può essere cancellato
 */
interface Cancellable : BaseInterface {
    /**
     * Controlla se questo oggetto è stato cancellato.
     */
    fun isCancelled(): Boolean
}
