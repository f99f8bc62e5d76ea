/*
 * Describes one translation request: an optional source language, a target and the text. The
 * result is filled in later with a code, the texts and a success flag.
 */
package com.cylerex.overlay.translate

import androidx.annotation.Keep

@Keep
data class Trans(val from: String?=null, val to: String, val text: String) {
    var result: TranslationResult? = null

    /**
     * A result built with no arguments reads as failed: code FAILURE, success false.
     */
    data class TranslationResult(
        val code: Int = FAILURE,
        val sourceText: String? = null,
        val targetLanguage: String? = null,
        val translatedText: String? = null,
        var success: Boolean = false,
        val errorMessage: String? = null
    ) {
        /**
         * super.toString() gives the default Any form, not the data class field listing.
         */
        override fun toString(): String {
            return super.toString()
        }
    }

    companion object {
        const val SUCCESS = 0
        const val FAILURE = -1
    }
}
