/*
 * Turns a screen-capture consent result into a live MediaProjection that lasts as long as the
 * service. A start intent with the start action creates a low-importance notification channel and
 * promotes the service to the foreground with the media-projection type. It then asks
 * MediaProjectionManager for the projection, built from the intent's result code and data extras.
 * The projection is stopped when the service is destroyed.
 */
package com.cylerex.media.projection

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

/**
 * Holds the screen-capture grant: Android requires a foreground service of type mediaProjection
 * before the projection can be obtained from the result code and data.
 */
class MediaProjectionService : Service() {
    private var mediaProjection: MediaProjection? = null

    /**
     * Start-only service: binding returns null, so clients must use a start intent carrying the
     * action and extras.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, or a null intent, returns the start flag without touching the
        // projection.
        if (intent?.action == "action_start_media_projection") {
            NotificationManagerCompat.from(this).createNotificationChannel(
                NotificationChannelCompat.Builder("media_projection", NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName("Screen capture").build()
            )
            val notification = NotificationCompat.Builder(this, "media_projection")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("Screen capture")
                .build()
            ServiceCompat.startForeground(
                this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            )
            val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The data extra must be present, because the !! throws if it is absent, while an
            // absent result_code reads as 0.
            mediaProjection = manager.getMediaProjection(
                intent.getIntExtra("result_code", 0),
                intent.getParcelableExtra<Intent>("data")!!
            )
        }
        // Not sticky, so after the process is killed the service is not recreated with a null
        // intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stopping releases the capture, and the null-safe call covers a service that never
        // received the start action.
        mediaProjection?.stop()
        super.onDestroy()
    }
}
