/*
 * Wraps a MutableLiveData so holders can set, post and read a value while observers only see
 * read-only LiveData. The no-argument setValue and postValue re-emit the current value, so
 * observers are notified again without the value changing.
 */
package akme

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class State<T>(initialValue: T? = null) {

    private val mutableState: MutableLiveData<T> = MutableLiveData<T>().apply {
        value = initialValue
    }

    private val state: LiveData<T> = mutableState

    /**
     * LiveData requires setValue on the main thread.
     */
    fun setValue(v: T?) {
        mutableState.value = v
    }

    fun setValue() {
        mutableState.value = getValue()
    }

    /**
     * Delivers the value later on the main thread, so getValue right afterwards may still return
     * the old value.
     */
    fun postValue(v: T?) {
        mutableState.postValue(v)
    }

    fun postValue() {
        mutableState.postValue(getValue())
    }

    fun getValue(): T? = mutableState.value

    /**
     * Throws NullPointerException when the value is null; check isNull first.
     */
    fun getValueUnsafe(): T = mutableState.value!!

    fun isNull(): Boolean = mutableState.value == null

    fun observe(owner: LifecycleOwner, observer: Observer<T>) {
        state.observe(owner, observer)
    }
}
