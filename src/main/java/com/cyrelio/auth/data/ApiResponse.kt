/*
 * Generic server response envelope; code defaults to 0.
 */
package com.cyrelio.auth.data

/**
 * 服务器统一响应包: {"code":200,"message":"","data":{...}}
 */
data class ApiResponse<T>(
  val code: Int = 0,
  val message: String? = null,
  val data: T? = null
) {
  /**
   * A 200 code with null data still counts as failure.
   */
  fun isSuccess(): Boolean = code == 200 && data != null
}
