// Stand-in for Firebase Cloud Messaging (a messaging service, not rebuilt): no token can be had here,
// so the token task completes unsuccessfully.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Task.failed(IllegalStateException("No messaging service on this device"))

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseMessaging()
    }
}
