/*
 * Holds one fixed provider whose UI config enables the animated hint; the nullable getters never
 * return null here.
 */
package config

/** The app's settings of the tools' screens: the picker's empty search shows its animation. */
object ConfigRegistry {
    class UiConfig(private val animatedHint: Boolean) {
        fun isAnimatedHintEnabled() = animatedHint
    }

    class Provider(private val uiConfig: UiConfig) {
        fun getUiConfig(): UiConfig? = uiConfig
    }

    private val provider = Provider(UiConfig(true))

    fun getProvider(): Provider? = provider
}
