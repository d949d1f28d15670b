// Stand-in for androidx.camera.core.Preview (CameraX; not served by any registry): no frames are produced.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun setTargetAspectRatio(aspectRatio: Int) = this
        fun build() = Preview()
    }
}
