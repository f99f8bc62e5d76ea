/*
 * Two permission checks against system settings: overlay drawing, and whether this package's
 * AccessService appears in the enabled-accessibility setting.
 */
package un

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.cylerex.overlay.service.AccessService

object PermissionUtils {
    fun hasOverlayPermission(context: Context): Boolean = Settings.canDrawOverlays(context)

    /**
     * True when this package's AccessService is among the accessibility services the user enabled.
     */
    fun isAccessibilityEnabled(context: Context): Boolean {
        // The setting is a colon-separated list of flattened component names, and a null value
        // means that no service is enabled.
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val service = ComponentName(context, AccessService::class.java)
        // Comparing parsed ComponentNames accepts both the short and the fully qualified class
        // form; an entry that fails to parse becomes null and never matches.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
    }
}
