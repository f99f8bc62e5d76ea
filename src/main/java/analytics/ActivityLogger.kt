/*
 * Writes one info log line tagged ActivityLogger, prefixed with the context's simple class name.
 */
package analytics

import android.content.Context
import android.util.Log

object ActivityLogger {
    fun log(context: Context, event: String) {
        Log.i("ActivityLogger", "${context.javaClass.simpleName}: $event")
    }
}
