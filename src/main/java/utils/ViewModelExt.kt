package utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import viewmodel.TranscodeState

/** Empties a list held by the session. */
fun TranscodeState.clear(data: LiveData<out List<*>>) {
    (data as? MutableLiveData<List<*>>)?.value = emptyList<Any>()
}
