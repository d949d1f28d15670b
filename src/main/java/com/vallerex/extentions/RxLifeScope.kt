/*
 * Each launch runs block on Dispatchers.IO in a fresh scope; only the returned Job can cancel it.
 */
package com.vallerex.extentions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 在后台协程中执行 block */
class RxLifeScope {
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = CoroutineScope(Dispatchers.IO).launch(block = block)
}
