// Stand-in for AndroidX Activity's ComponentActivity (not served by the registries here): an Activity
// that registers activity results and owns a coroutine scope and its view models.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class ComponentActivity : Activity(), LifecycleOwner {
    override val ownerScope: CoroutineScope = CoroutineScope(SupervisorJob())
    private val resultCallbacks = HashMap<Int, (Int, Intent?) -> Unit>()
    private val viewModelStore = HashMap<Class<*>, ViewModel>()

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        // Request codes here count up from 1 in registration order, unlike AndroidX, which hands
        // them out through its ActivityResultRegistry.
        val requestCode = resultCallbacks.size + 1
        resultCallbacks[requestCode] = { resultCode, data ->
            callback.onActivityResult(contract.parseResult(resultCode, data))
        }
        return ActivityResultLauncher { input -> contract.launch(this, input, requestCode) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <VM : ViewModel> viewModel(type: Class<VM>): VM = viewModelStore.getOrPut(type) {
        type.constructors.first().let { constructor ->
            if (constructor.parameterCount == 1) constructor.newInstance(application)
            else constructor.newInstance()
        } as ViewModel
    } as VM

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultCallbacks[requestCode]?.invoke(resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        resultCallbacks[requestCode]?.invoke(if (granted) RESULT_OK else RESULT_CANCELED, null)
    }

    override fun onDestroy() {
        ownerScope.cancel()
        super.onDestroy()
    }
}

inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> = lazy { viewModel(VM::class.java) }
