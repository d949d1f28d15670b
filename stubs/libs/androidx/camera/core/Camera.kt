// Stand-in for androidx.camera.core (CameraX; not served by any registry): the camera types IdCardCameraActivity uses.
package androidx.camera.core

object AspectRatio {
    const val RATIO_4_3 = 0
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

interface CameraControl {
    fun setZoomRatio(ratio: Float)
}

interface Camera {
    val cameraControl: CameraControl
}
