/*
 * Checks whether an installed package declares the named service as exported; a missing package, a
 * null service list or any other exception gives false.
 */
package app.service

import android.content.Context
import android.content.pm.PackageManager

fun Context.isServiceExported(pkg: String, serviceName: String = "com.cylerex.overlay.aidl.AIDLService"): Boolean {
  return try {
    val packageInfo = packageManager.getPackageInfo(pkg, PackageManager.GET_SERVICES)
    for (si in packageInfo.services!!) {
      if (si.exported && si.name == serviceName) {
        return true
      }
    }

    false
  } catch (e: Exception) {
    e.printStackTrace()
    false
  }
}
