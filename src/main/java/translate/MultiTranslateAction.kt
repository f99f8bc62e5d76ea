/*
 * Turns a Bundle of parallel string lists into translation requests, runs them through
 * multiTranslate and returns the results as four parallel lists in a new Bundle. Credentials come
 * from CallbackDispatcher when its shared values are non-empty, otherwise from GlobalTranslateApi.
 */
package translate

import android.app.Application
import android.os.Bundle
import android.util.Log
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.tengine.MultiTransModel
import com.cylerex.tengine.multiTranslate
import app.dispatch.CallbackDispatcher

internal suspend fun translateBundle(data: Bundle, application: Application): Bundle {
    // A missing texts or targetLanguages list yields an empty Bundle; sourceLanguages is optional,
    // and a missing list gives every request a null source.
    val texts = data.getStringArrayList("texts") ?: return Bundle()
    val sourceLanguages = data.getStringArrayList("sourceLanguages")
    val targetLanguages = data.getStringArrayList("targetLanguages") ?: return Bundle()
    // The source and target lists must be at least as long as texts, since each is read at the
    // text's index.
    val models = ArrayList<MultiTransModel>(texts.size).apply {
        for ((i, t) in texts.withIndex()) {
            add(MultiTransModel(sourceLanguages?.get(i), targetLanguages[i], t))
        }
    }
    // Key and secret are chosen separately, so one may come from each source.
    val key = if (CallbackDispatcher.sharedKey.isNotEmpty()) {
        CallbackDispatcher.sharedKey
    } else GlobalTranslateApi.appKey

    val secret = if (CallbackDispatcher.sharedSecret.isNotEmpty()) {
        CallbackDispatcher.sharedSecret
    } else GlobalTranslateApi.appSecret

    Log.i("MultiTranslate","multiTranslate, key:$key")
    val results =
        multiTranslate(application.applicationContext, models, key, secret)
    val resultsTexts = ArrayList<String?>(results.size).apply {
        results.forEach {
            add(it.text)
        }
    }
    val resultsSourceLanguages = ArrayList<String?>(results.size).apply {
        results.forEach {
            add(it.sourceLanguage)
        }
    }
    val resultsTargetLanguages = ArrayList<String?>(results.size).apply {
        results.forEach {
            add(it.targetLanguage)
        }
    }
    val resultsTranslations = ArrayList<String?>(results.size).apply {
        results.forEach {
            add(it.translation)
        }
    }
    return Bundle().apply {
        putStringArrayList("texts", resultsTexts)
        putStringArrayList("sourceLanguages", resultsSourceLanguages)
        putStringArrayList("targetLanguages", resultsTargetLanguages)
        putStringArrayList("translations", resultsTranslations)
    }
}
