/*
 * Listener contract with one method that receives a connected flag on each change.
 */
package app.service

interface ConnectionCallback {
    fun onConnectionChanged(isConnected: Boolean)
}
