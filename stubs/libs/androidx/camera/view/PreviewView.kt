// Stand-in for androidx.camera.view.PreviewView (CameraX; not served by any registry): a plain View that shows nothing.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    enum class ScaleType { FIT_CENTER }

    var scaleType = ScaleType.FIT_CENTER

    val surfaceProvider = object : Preview.SurfaceProvider {}
}
