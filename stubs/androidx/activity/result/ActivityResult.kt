// Stand-in for AndroidX Activity's result types (not served by the registries here).
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

fun interface ActivityResultLauncher<I> {
    fun launch(input: I)
}
