// Stand-in for Coil's ImageRequest builder (not served by the registries here).
package coil.request

class ImageRequest {
    class Builder {
        var crossfade = false
        var placeholder: Int? = null
        var error: Int? = null

        /**
         * Ignored here; Coil crossfades.
         */
        fun crossfade(enable: Boolean) = apply { crossfade = enable }
        fun placeholder(drawableResId: Int) = apply { placeholder = drawableResId }
        fun error(drawableResId: Int) = apply { error = drawableResId }
    }
}
