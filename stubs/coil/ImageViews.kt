// Stand-in for Coil's ImageView.load (not served by the registries here): a resource or a drawable is
// shown at once; a URL is read off the main thread and shown, or the error image when that fails.
package coil

import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import coil.request.ImageRequest
import java.net.URL

fun ImageView.load(data: Any?, builder: ImageRequest.Builder.() -> Unit = {}) {
    val request = ImageRequest.Builder().apply(builder)
    when (data) {
        is Int -> setImageResource(data)
        is Drawable -> setImageDrawable(data)
        is String -> {
            request.placeholder?.let { setImageResource(it) }
            // Every call gets a thread; Coil cancels the view's earlier request.
            Thread {
                val bitmap = try {
                    URL(data).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    null
                }
                Handler(Looper.getMainLooper()).post {
                    if (bitmap != null) setImageBitmap(bitmap) else request.error?.let { setImageResource(it) }
                }
            }.start()
        }
        else -> request.error?.let { setImageResource(it) }
    }
}
