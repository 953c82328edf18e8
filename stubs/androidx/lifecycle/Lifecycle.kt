// Stand-in for AndroidX Lifecycle (not served by the registries here): owners with a coroutine scope
// that ends with them, view models and observable values.
package androidx.lifecycle

import android.app.Application
import kotlinx.coroutines.CoroutineScope

interface LifecycleOwner {
    /** Cancelled when the owner is destroyed. */
    val ownerScope: CoroutineScope
}

val LifecycleOwner.lifecycleScope: CoroutineScope get() = ownerScope

abstract class ViewModel

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}

fun interface Observer<T> {
    fun onChanged(value: T)
}

open class LiveData<T> {
    private val observers = ArrayList<Observer<T>>()
    var value: T? = null
        set(newValue) {
            field = newValue
            @Suppress("UNCHECKED_CAST")
            observers.forEach { it.onChanged(newValue as T) }
        }

    /**
     * Owner ignored here; AndroidX removes the observer when it is destroyed.
     */
    fun observe(owner: LifecycleOwner, observer: Observer<T>) {
        observers.add(observer)
    }
}

class MutableLiveData<T> : LiveData<T>()
