/*
 * Kotlin lambdas of (code, msg) convert to it, as the tests pass them.
 */
package com.cylerex.open.global

fun interface ICallback {
    fun callback(code: Int, msg: String?)
}
