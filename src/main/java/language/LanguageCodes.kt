/*
 * A fixed, insertion-ordered map from code to label for eight languages, plus a lookup that
 * returns a code's label.
 */
package language

/**
 * The languages the result float offers, by code.
 */
object LanguageCodes {
    val languages = linkedMapOf(
        "en" to "English",
        "zh" to "Chinese",
        "es" to "Spanish",
        "fr" to "French",
        "de" to "German",
        "ja" to "Japanese",
        "ko" to "Korean",
        "ru" to "Russian",
    )

    /** The label of a supported code, "" when unknown. */
    fun convert(code: String?): String = languages[code].orEmpty()
}
