/*
 * Reports an upgrade's start, its progress as current of total, and its outcome.
 */
package com.vallerex.listener

interface UpgraderListener {
    fun startUpgrader()
    fun progress(total: Int, current: Int)
    fun complete(success: Boolean, time: String)
}
