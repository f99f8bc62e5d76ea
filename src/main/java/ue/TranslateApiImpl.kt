/*
 * Plain mutable holder of credentials, language codes and a callback; reportError does nothing
 * while callback is null.
 */
package ue

import com.cylerex.open.global.ICallback

class TranslateApiImpl {
    var appKey: String? = null
    var appSecret: String? = null
    var callback: ICallback? = null
    var sourceLanguage: String? = null
    var targetLanguage: String? = null

    fun reportError(code: Int, msg: String?) {
        callback?.callback(code, msg)
    }
}
