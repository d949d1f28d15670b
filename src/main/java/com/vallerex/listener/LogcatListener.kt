/*
 * Single-method interface for log lines given as tag and text, so a lambda can implement it.
 */
package com.vallerex.listener

fun interface LogcatListener {
    fun onLog(tag: String, log: String)
}
