/*
 * Subclasses return the wrapped SDK object untyped, so callers cast it themselves.
 */
package ads.base

/** Holds one SDK ad object until it is destroyed. */
abstract class AdWrapper {
    abstract fun getAd(): Any
    abstract fun destroy()
}
