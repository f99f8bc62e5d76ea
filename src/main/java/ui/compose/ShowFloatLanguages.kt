/*
 * Picks the language labels for the first status display and hands them to the activity's
 * showStatus. It marks isShowed first, so later calls return early. Labels come from
 * LanguageCodes, so a code becomes a display name such as "French".
 */
package ui.compose

import android.util.Log

import com.cylerex.media.projection.ui.MultiTranslateActivity
import com.cylerex.media.projection.ui.MultiTranslateActivity.Companion.showStatus

import language.LanguageCodes
import settings.LanguageSettings

suspend fun showFloatLanguages(activity: MultiTranslateActivity,list:ArrayList<LanguagePair>?){
    Log.i("testSky", "showFloatLanguageView, isShowed:${activity.isShowed}")
    // Runs at most once, because isShowed is set before showing.
    if(activity.isShowed){
        return
    }
    var src: String? = null
    var dst: String? = null
    Log.i("testSky", "showFloatLanguageView, isShowed:${activity.isShowed}:isNull:${list?.size}")
    if (null != list) {
        // The first pair whose converted target is non-empty is shown.
        for (item in list) {
            src = LanguageCodes.convert(item.source)
            // A null target stays null and an unlisted code becomes "", and the check below passes
            // over both.
            dst = item.target?.let { LanguageCodes.convert(it) }
            Log.i("testSky", "showFloatLanguageView, src:${src}, dst:${dst}, isShowed:${activity.isShowed}")
            // For pairs (en, "xx") and then (en, "fr"), the first gives ("English", "") and is
            // passed over, and the second gives ("English", "French") and is shown.
            if (dst!=null && dst.isNotEmpty()) {

                activity.isShowed=true
                activity.showStatus(src, dst)
                return
            }

        }
    }

    if(dst!=null && dst.isNotEmpty()){

        return
    }
    // No usable pair was found. The last pair's source (or null) is shown with the stored target
    // language.
    activity.isShowed = true
    // A null or empty list also reaches this point, with src still null.
    val dstLabel=LanguageSettings.getTargetLanguage(activity)
    activity.showStatus(src, dstLabel)
}
