/*
 * Relays the package name when the window changes, then records the new window id, flags that an
 * event arrived and clears the cached root node.
 */
package com.cylerex.overlay.service

import android.os.Message
import android.text.TextUtils
import android.view.accessibility.AccessibilityEvent
import com.cylerex.open.global.GlobalTranslateApi
import app.events.RelayBus

internal fun AccessService.handleAccessEvent(event: AccessibilityEvent?) {
    if (!GlobalTranslateApi.isInit()) return

    val packageName = event?.packageName
    // Notify listeners when the active window changes
    if (event?.windowId != this.currentWindowId && !TextUtils.isEmpty(packageName)) {
        val message = Message.obtain(null, 30, packageName)
        RelayBus.messageRelay.value.accept(message)
    }
    // A null event stores a null window id, so the next non-null window id counts as a change.
    this.currentWindowId = event?.windowId
    this.isAccessibilityEvent = true
    this.rootNodeInfo = null
}
