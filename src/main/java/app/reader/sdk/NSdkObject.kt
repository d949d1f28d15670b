package app.reader.sdk

import android.content.Context
import java.lang.ref.WeakReference

/** SDK 持有的应用 context */
object NSdkObject {
    var contextWeakReference: WeakReference<Context> = WeakReference(null)
}
