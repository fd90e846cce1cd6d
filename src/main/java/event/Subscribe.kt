package event

/** Marks a method(NetworkState) that NetworkStateManager calls when the network changes. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscribe
