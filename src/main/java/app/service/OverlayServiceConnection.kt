/*
 * Reports a bound overlay service's state to an optional callback: on connect it asks the service
 * whether the overlay is shown, and on disconnect it reports false.
 */
package app.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

class OverlayServiceConnection(val callback: ConnectionCallback?) : ServiceConnection {

  override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
    Log.i("AIDLService", "onServiceConnected:$name")
    callback?.onConnectionChanged(OverlayAidl.OverlayAidlStub.asInterface(binder)!!.isOverlayShown)
  }

  override fun onServiceDisconnected(name: ComponentName?) {
    Log.i("AIDLService", "onServiceDisconnected:$name")
    callback?.onConnectionChanged(false)
  }
}
