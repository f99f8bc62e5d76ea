/*
 * Shows the language float for the given labels, using the activity both as the context for the
 * overlay window and as the language-selected callback.
 */
package ui.compose

import android.util.Log

import com.cylerex.media.projection.ui.MultiTranslateActivity
import com.cylerex.overlay.lib.float_.ResultFloatHelper

import settings.LanguageSettings

fun showFloat(sourceLabel:String?,targetLabel:String?,activity:MultiTranslateActivity){
    Log.i("testSky", "show, src:${sourceLabel}, dst:${targetLabel}, isShowed:${activity.isShowed}")
    // Shows nothing until isShowed has been set to true.
    if(!activity.isShowed){
        return
    }
    var dst = targetLabel
    // A null target falls back to the stored target language, while a null source stays null.
    if(dst == null) {
        dst = LanguageSettings.getTargetLanguage(activity)
    }


    // The helper removes any float already shown, so another call replaces it.
    ResultFloatHelper.getInstance()
        .show(activity, sourceLabel, dst, activity)
}
