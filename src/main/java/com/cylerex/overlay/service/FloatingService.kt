/*
 * Declares an Android service that returns a new bare Binder on each bind and adds nothing when
 * created.
 */
package com.cylerex.overlay.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class FloatingService :Service(){
    override fun onBind(intent: Intent): IBinder {
        return Binder()
    }

    override fun onCreate() {
        super.onCreate()
    }
}
