/*
 * Hosts a transparent Compose screen that takes the language pairs from the launching intent's
 * "nodes" extra and shows them in a floating language picker. The list is posted into
 * NodesViewModel on creation and shown again from the view model on every resume, while pausing
 * hides the floating result window. A local exit broadcast closes the screen, and destruction
 * sends a finish broadcast. Picking a language through ILanguageSelectedCallback sets the
 * translation target and starts global translation.
 */
package com.cylerex.media.projection.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.Surface
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.lib.float_.ILanguageSelectedCallback
import com.cylerex.overlay.lib.float_.ResultFloatHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.theme.AppTheme
import ui.compose.ContentScreen
import ui.compose.NodesViewModel
import ui.compose.LanguagePair
import ui.compose.showFloat
import ui.compose.showFloatLanguages

class MultiTranslateActivity : ComponentActivity(),
    ILanguageSelectedCallback {
    /**
     * Built on first access with NewInstanceFactory, so NodesViewModel needs a no-argument
     * constructor; the provider returns the same instance for this activity's ViewModelStore.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(
            NodesViewModel::class.java
        )
    }
    private var isResumed = false
    var isShowed = false

    companion object {
        private suspend fun MultiTranslateActivity.loadNodes(nodes: ArrayList<Parcelable>?) {
            withContext(Dispatchers.IO) {
                // The cast checks only that the object is an ArrayList; generic element types are
                // erased, so element types are not verified here.
                showFloatLanguages(this@loadNodes, nodes as ArrayList<LanguagePair>?)
            }
        }

        internal suspend fun MultiTranslateActivity.showStatus(
            source: String?,
            target: String?
        ) {
            // Floating UI is shown on the main dispatcher, so callers may suspend from any
            // context.
            withContext(Dispatchers.Main) {
                showFloat(source, target, this@showStatus)
            }
        }
    }


    //接收退出广播
    private val exitReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // A null intent or any other action falls through the when and is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI" -> {
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy; only in-process local broadcasts carrying the
        // exit action reach exitReceiver.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
            exitReceiver, IntentFilter("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI")
        )
        setContent {
            AppTheme {
                Surface(color = Color.Transparent) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        // A missing extra yields null, and then neither the view model nor the
                        // floating picker is touched.
                        intent.getParcelableArrayListExtra<Parcelable>("nodes")?.let {
                            // postValue is used because this block runs on an IO thread, where
                            // setting a LiveData value directly is not allowed.
                            viewModel.mutableNodes.postValue(it)
                            loadNodes(it)
                        }
                    }
                    ContentScreen(viewModel) {
                        finish()
                    }
                }
            }
        }
    }



    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // Shows the picker again from the view model's stored list each time the screen
            // returns after onPause; a null list is passed through unchanged.
            loadNodes(viewModel.nodes.value)
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the floating result window whenever the screen leaves the foreground.
        ResultFloatHelper.getInstance().hide()
        isResumed = false
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(exitReceiver)
        // Sent after unregistering, telling other local receivers that this screen is being
        // destroyed.
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
        super.onDestroy()
    }

    override fun onSelected(languageCode: String) {
        // Keeps the current source language and makes the chosen code the target.
        GlobalTranslateApi.setLanguageTag(
            GlobalTranslateApi.sourceLanguage,
            languageCode
        )
        // finish only schedules teardown, so the next call still runs; it uses the application
        // context so it does not depend on this activity.
        finish()
        GlobalTranslateApi.startGlobalTranslate(applicationContext)
    }

}
