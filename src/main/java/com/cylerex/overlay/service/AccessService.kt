/*
 * Accessibility service that reads the active window when a start intent carries
 * ACTION_NODES_START. It walks the node tree and collects each non-blank text, then puts the texts
 * in a Bundle with parallel lists of the SDK's source and target language. translateBundle
 * translates them off the main thread, and the returned lists are zipped by index into
 * LanguagePair objects. Those are handed to MultiTranslateActivity in a new task. When no window
 * can be read, the SDK callback gets the accessibility-disabled error and nothing is translated.
 */
package com.cylerex.overlay.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.media.projection.ui.MultiTranslateActivity
import com.cylerex.open.global.GlobalTranslateApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import translate.translateBundle
import ui.compose.LanguagePair

class AccessService : AccessibilityService() {
    var currentWindowId: Int? = null
    var isAccessibilityEvent = false

    /** The active window's root, cached until the next event. */
    var rootNodeInfo: AccessibilityNodeInfo? = null

    /**
     * Main-thread scope with a SupervisorJob, so one failed translation does not cancel later
     * ones; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        handleAccessEvent(event)
    }

    override fun onInterrupt() {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only this action starts a read, and other starts just return; the tests deliver it both
        // through a queued start and by calling onStartCommand directly.
        if (intent?.action == ACTION_NODES_START) startNodes()
        return START_NOT_STICKY
    }

    private fun startNodes() {
        // The cached root is preferred, and rootInActiveWindow is null when no window can be read,
        // which leads to the error branch.
        val root = rootNodeInfo ?: rootInActiveWindow
        if (root == null) {
            GlobalTranslateApi.callback(
                GlobalTranslateApi.ERROR_CODE_PERMISSION_ACCESSIBILITY_DISABLE,
                "Please open the accessibility service first."
            )
            return
        }
        rootNodeInfo = root
        val texts = ArrayList<String>().also { collectTexts(root, it) }
        val data = Bundle().apply {
            putStringArrayList("texts", texts)
            // Every text gets the same source and target, so all three lists have equal size; for
            // texts [Hello, World] with en and fr, sourceLanguages is [en, en] and targetLanguages
            // is [fr, fr].
            putStringArrayList("sourceLanguages", ArrayList(texts.map { GlobalTranslateApi.sourceLanguage }))
            putStringArrayList("targetLanguages", ArrayList(texts.map { GlobalTranslateApi.targetLanguage }))
        }
        scope.launch {
            // translateBundle runs on the IO dispatcher, and the coroutine resumes on Main to
            // build the pairs and start the activity.
            val result = withContext(Dispatchers.IO) { translateBundle(data, application) }
            // Each returned list must be present and at least as long as texts, because index i is
            // read from all four lists.
            val translations = result.getStringArrayList("translations")!!
            val sources = result.getStringArrayList("sourceLanguages")!!
            val targets = result.getStringArrayList("targetLanguages")!!
            val nodes = ArrayList(result.getStringArrayList("texts")!!.mapIndexed { i, text ->
                LanguagePair(text, translations[i], sources[i], targets[i])
            })
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context, and
            // the tests check for it.
            startActivity(
                Intent(this@AccessService, MultiTranslateActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putParcelableArrayListExtra("nodes", nodes)
            )
        }
    }

    private fun collectTexts(node: AccessibilityNodeInfo, texts: ArrayList<String>) {
        // Pre-order walk: a parent's text comes before its children's, so a textless root with
        // children Hello and World yields [Hello, World]; null or whitespace-only text is skipped.
        node.text?.toString()?.takeIf { it.isNotBlank() }?.let { texts.add(it) }
        for (i in 0 until node.childCount) {
            // A null child is skipped, so the walk continues over the remaining children.
            node.getChild(i)?.let { collectTexts(it, texts) }
        }
    }

    override fun onDestroy() {
        // Cancelling stops pending translations, so none can start an activity after the service
        // is gone.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * The action that the SDK's start intent carries; the tests expect it to arrive unchanged.
         */
        const val ACTION_NODES_START = "com.cylerex.overlay.core.AccessService#ACTION_NODES_START"
    }
}
