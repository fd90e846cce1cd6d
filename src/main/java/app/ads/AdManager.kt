/*
 * Lets holders tear down ad units through one call without knowing the concrete registry.
 */
package app.ads

/**
 * A registry of ad units keyed by rule; release clears every unit it holds.
 */
interface AdManager {
    fun release()
}
