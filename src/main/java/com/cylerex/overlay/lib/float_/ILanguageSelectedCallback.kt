/*
 * Receives the language code that the user taps in the result float.
 */
package com.cylerex.overlay.lib.float_

interface ILanguageSelectedCallback {
    fun onSelected(languageCode: String)
}
