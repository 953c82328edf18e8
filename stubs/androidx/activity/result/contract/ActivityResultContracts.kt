// Stand-in for AndroidX Activity's result contracts (not served by the registries here): each one
// starts its request from the activity and reads the result it gets back.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult

abstract class ActivityResultContract<I, O> {
    abstract fun launch(activity: Activity, input: I, requestCode: Int)
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

class ActivityResultContracts {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun launch(activity: Activity, input: Intent, requestCode: Int) =
            activity.startActivityForResult(input, requestCode)

        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun launch(activity: Activity, input: String, requestCode: Int) =
            activity.requestPermissions(arrayOf(input), requestCode)

        /**
         * Reads the result code; AndroidX reads grant results from the intent.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == Activity.RESULT_OK
    }
}
