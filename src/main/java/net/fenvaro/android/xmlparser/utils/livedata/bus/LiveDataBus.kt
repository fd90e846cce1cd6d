/*
 * A process-wide registry of Boolean LiveData channels keyed by string, created on the first get
 * and reused after that. BusLiveData wraps plain observers so they drop the value already held.
 */
package net.fenvaro.android.xmlparser.utils.livedata.bus

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * Keyed LiveData channels. observeForever gets only values posted after it registers;
 * observeStickyForever also gets the last value.
 */
object LiveDataBus {
    private val channels = mutableMapOf<String, BusLiveData<Boolean>>()

    @JvmStatic
    @Synchronized
    fun get(key: String): BusLiveData<Boolean> = channels.getOrPut(key) { BusLiveData() }

    class BusLiveData<T> : MutableLiveData<T>() {
        private val wrappers = mutableMapOf<Observer<in T>, Observer<T>>()

        /** Skips the value that is already there when the observer registers. */
        override fun observeForever(observer: Observer<in T>) {
            val skipVersion = if (isInitialized) 1 else 0
            var seen = 0
            // LiveData hands a new observer the held value at once. When a value is held, that
            // first call (seen 0) is dropped and later ones pass.
            val wrapper = Observer<T> { value -> if (seen++ >= skipVersion) observer.onChanged(value) }
            wrappers[observer] = wrapper
            super.observeForever(wrapper)
        }

        fun observeStickyForever(observer: Observer<in T>) {
            super.observeForever(observer as Observer<T>)
        }

        override fun removeObserver(observer: Observer<in T>) {
            // Plain observers map to their wrapper. Sticky ones were registered as themselves, so
            // the fallback removes them directly.
            val registered: Observer<in T> = wrappers.remove(observer) ?: observer
            super.removeObserver(registered)
        }
    }
}
