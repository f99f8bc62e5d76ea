/*
 * Shared test helpers: one clears the SDK's static state between tests, and one polls the main
 * looper until a condition holds.
 */
package com.cylerex

import android.os.Looper
import com.cylerex.open.global.GlobalTranslateApi
import app.dispatch.CallbackDispatcher
import org.robolectric.Shadows.shadowOf

/** Clears the SDK's singleton state, which lives on between tests in one sandbox. */
fun resetSdk() {
    GlobalTranslateApi.destroy()
    // Reflection resets the private static mApiImpl field, which destroy() leaves set.
    GlobalTranslateApi::class.java.getDeclaredField("mApiImpl").apply { isAccessible = true }.set(null, null)
    CallbackDispatcher.sharedKey = ""
    CallbackDispatcher.sharedSecret = ""
}

/** Runs the main looper until [done] holds, giving background threads time to post to it. */
fun idleUntil(done: () -> Boolean) {
    // Up to 500 rounds with a 10 ms sleep each, about five seconds, before the test fails.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}
