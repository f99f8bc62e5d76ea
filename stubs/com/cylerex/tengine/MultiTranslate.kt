// Stand-in for the maker's translation engine and its server, which cannot be had here: each
// result keeps the text and languages it was given, and its translation is made from the text and
// the target code.
package com.cylerex.tengine

import android.content.Context

class MultiTransModel(val sourceLanguage: String?, val targetLanguage: String?, val text: String?) {
    var translation: String? = null
}

suspend fun multiTranslate(
    context: Context,
    models: List<MultiTransModel>,
    key: String?,
    secret: String?
): List<MultiTransModel> = models.map {
    MultiTransModel(it.sourceLanguage, it.targetLanguage, it.text).apply {
        translation = "[${it.targetLanguage}] ${it.text}"
    }
}
