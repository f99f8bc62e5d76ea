/*
 * Two process-wide mutable strings; any code in the process can read or overwrite them.
 */
package app.dispatch

/**
 * Key and secret shared by a dispatching app; empty until set, and then they win over the SDK's.
 */
object CallbackDispatcher {
    var sharedKey: String = ""
    var sharedSecret: String = ""
}
