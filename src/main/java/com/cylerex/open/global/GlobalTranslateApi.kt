/*
 * Holds process-wide translation state in one singleton. init stores the key, secret and an
 * optional callback in a TranslateApiImpl that it creates when needed, and setLanguageTag adds the
 * language pair. startGlobalTranslate binds to an external overlay service when that service is
 * exported; otherwise, or when that binding reports a disconnect first, it checks the stored
 * credentials and overlay permission before starting the local AccessService. init must come
 * before startGlobalTranslate, or the local path does nothing. The internal getters and callback
 * let other code in the module read the stored values and forward results to the caller.
 */
package com.cylerex.open.global

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import com.cylerex.overlay.service.AccessService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import ue.TranslateApiImpl
import app.service.ConnectionCallback
import app.service.OverlayServiceConnection
import app.service.isServiceExported
import un.PermissionUtils

/**
 * GlobalTranslateApi:
 * 全局翻译 API
 */
@Keep
object GlobalTranslateApi {

    /**
     * 没有启动 Overlay 权限
     */
    const val ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = -100

    /**
     * 没有启动Accessibility 服务
     */
    const val ERROR_CODE_PERMISSION_ACCESSIBILITY_DISABLE = -101

    /**
     * 错误的 appKey
     */
    const val ERROR_CODE_APP_KEY = -102

    /**
     * 错误的 appSecret
     */
    const val ERROR_CODE_APP_SECRET = -103

    /**
     * 未知错误
     */
    const val ERROR_CODE_UNKNOWN = -109


    /**
     * Guards init so only the first call, or the first call after destroy, stores values; other
     * calls are ignored.
     */
    private val isInit: AtomicBoolean = AtomicBoolean(false)


    /**
     * Created by init and kept across destroy, so a later init reuses this instance and overwrites
     * its fields.
     */
    private var mApiImpl: TranslateApiImpl? = null

    /**
     * Raised on each connect and on each handled disconnect. Each callback object compares it with
     * the value it saw when created.
     */
    private var mHandlerStatus = 0

    /**
     * The current binding to the external service, unbound when a newer bind succeeds.
     */
    private var mConnection: OverlayServiceConnection? = null

    /**
     * 初始化方法,
     * @param key String
     * @param secret String
     * @param callback ICallback?
     */
    @JvmStatic
    @Keep
    fun init(key: String, secret: String, callback: ICallback? = null) {
        // compareAndSet lets only one of several concurrent callers write the fields.
        if (isInit.compareAndSet(false, true)) {
            if (null == mApiImpl) {
                mApiImpl = TranslateApiImpl()
            }
            mApiImpl?.run {
                this.appKey = key
                this.appSecret = secret
                this.callback = callback
            }
        }
    }

    /**
     * 是否初始化
     */
    @JvmStatic
    @Keep
    fun isInit(): Boolean {
        return isInit.get()
    }

    /**
     * 释放接口
     */
    @JvmStatic
    @Keep
    fun destroy() {
        // Only the callback is cleared; key, secret and languages stay on the impl until a later
        // init overwrites them.
        mApiImpl?.callback = null
        isInit.compareAndSet(true, false)
    }

    /**
     * 设置翻译要支持的语言
     */
    @JvmStatic
    @Keep
    fun setLanguageTag(sourceLanguage: String? = null, targetLanguage: String? = null) {
        // Has no effect before init, because mApiImpl is still null.
        mApiImpl?.run {
            this.sourceLanguage = sourceLanguage
            this.targetLanguage = targetLanguage
        }
    }

    /**
     * 启动服务
     */
    @JvmStatic
    @Keep
    fun startGlobalTranslate(context: Context) {
        val connectionCallback = object : ConnectionCallback {
            // Snapshot of the counter. Example: it is created with 0. If a connect comes first,
            // the counter becomes 1, so a later disconnect sees 0 != 1 and is ignored. If a
            // disconnect comes first, 0 == 0, the fallback runs once and sets the counter to 1, so
            // any second disconnect is ignored.
            val status = mHandlerStatus
            override fun onConnectionChanged(isConnected: Boolean) {
                if (isConnected) {
                    mHandlerStatus += 1
                    return
                }
                //避免同时触发两次回调逻辑
                if (status == mHandlerStatus && !isConnected) {
                    mHandlerStatus += 1

                    // Checks key, then secret, then overlay permission, and stops at the first
                    // failure. Skipped entirely if init never ran.
                    mApiImpl?.run {
                        if (this.appKey.isNullOrEmpty()) {
                            reportError(
                                ERROR_CODE_APP_KEY,
                                "Please call GlobalTranslateApi.init() first!"
                            )
                            return
                        }
                        if (this.appSecret.isNullOrEmpty()) {
                            reportError(
                                ERROR_CODE_APP_SECRET,
                                "Please call GlobalTranslateApi.init() first!"
                            )
                            return
                        }
                        if (!PermissionUtils.hasOverlayPermission(context)) {
                            reportError(
                                ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE,
                                "Please open android.permission.SYSTEM_ALERT_WINDOW first."
                            )
                            return
                        }
                        context.startService(
                            Intent(context, AccessService::class.java).apply {
                                action = AccessService.ACTION_NODES_START
                            }
                        )
                    }

                }
            }
        }
        // The external app's overlay service is used when it is exported. On SecurityException,
        // control falls through to the local service. Each bind releases the one before it.
        if (context.isServiceExported(
                "com.zaz.translate"
            )
        ) {
            val intent = Intent().apply {
                `package` = "com.zaz.translate"
                action = "com.zaz.translate.overlay"
            }
            try {
                val connection = OverlayServiceConnection(connectionCallback)
                // Binds through applicationContext, and binds the new connection before unbinding
                // the old one. If this throws SecurityException, mConnection keeps the previous
                // binding.
                context.applicationContext.bindService(
                    intent,
                    connection,
                    Context.BIND_AUTO_CREATE
                )
                mConnection?.let { context.applicationContext.unbindService(it) }
                mConnection = connection
                return
            } catch (ex: SecurityException) {
                ex.printStackTrace()
            }
        }
        // Reached when the external service is not exported or binding threw; it acts as a first
        // disconnect, so the local path runs.
        connectionCallback.onConnectionChanged(false)
    }


    @JvmStatic
    @Keep
    fun isAccessibilityEnabled(context: Context): Boolean? {
        // Returns null rather than false before init, so callers can tell a missing init from a
        // disabled service.
        return if (null == mApiImpl) {
            null
        } else {
            PermissionUtils.isAccessibilityEnabled(context)
        }
    }

    /**
     * Null before init. If the impl exists but the key is null, it reports ERROR_CODE_APP_KEY and
     * returns "". A non-null empty key is returned without any report.
     */
    internal val appKey: String?
        get() {
            val apiImpl = mApiImpl
            return if (null == apiImpl) {
                null
            } else {
                val key = apiImpl.appKey
                if (key == null) {
                    apiImpl.reportError(
                        ERROR_CODE_APP_KEY,
                        "Please call GlobalTranslateApi.init() first!"
                    )
                    ""
                } else {
                    key
                }
            }
        }

    /**
     * Follows the same rules as appKey, but reports ERROR_CODE_APP_SECRET.
     */
    internal val appSecret: String?
        get() {
            val apiImpl = mApiImpl
            return if (null == apiImpl) {
                null
            } else {
                val secret = apiImpl.appSecret
                if (secret == null) {
                    apiImpl.reportError(
                        ERROR_CODE_APP_SECRET,
                        "Please call GlobalTranslateApi.init() first!"
                    )
                    ""
                } else {
                    secret
                }
            }
        }

    val sourceLanguage: String?
        get() = mApiImpl?.sourceLanguage

    val targetLanguage: String?
        get() = mApiImpl?.targetLanguage

    /**
     * Forwards the result to the callback given to init. Nothing is delivered before init or after
     * destroy.
     */
    internal fun callback(code: Int, msg: String?) {
        mApiImpl?.callback?.callback(code, msg)
    }

}
