// Stand-in for Play Services' Task (not served by the registries here): an already finished task.
package com.google.android.gms.tasks

class Task<T> private constructor(val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        // Runs at once on the caller's thread; Play Services posts the listener to the main
        // thread.
        listener.onComplete(this)
        return this
    }

    companion object {
        fun <T> failed(exception: Exception) = Task<T>(null, exception)
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
