/*
 * Example: a held target of "fr" gives "French", while null or an unlisted code such as "pt" falls
 * back to the device locale's display language.
 */
package settings

import android.content.Context
import com.cylerex.open.global.GlobalTranslateApi
import java.util.Locale
import language.LanguageCodes

object LanguageSettings {
    /** The label of the target language the SDK holds, else the device's language. */
    fun getTargetLanguage(context: Context): String =
        LanguageCodes.convert(GlobalTranslateApi.targetLanguage)
            .ifEmpty { Locale.getDefault().displayLanguage }
}
