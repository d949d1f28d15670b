/*
 * Returns true only if every listed permission is granted, and an empty array returns true.
 */
package com.cyrelio.auth.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** 综合权限检查。 */
object PermissionHelper {
    fun allGranted(context: Context, perms: Array<String>): Boolean =
        perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}
