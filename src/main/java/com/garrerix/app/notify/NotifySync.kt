package com.garrerix.app.notify

import android.content.Context
import com.garrerix.app.BuildConfig
import com.garrerix.app.UrlConnectionGet
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread

/**
 * Keeps the server's copy of this device's push token current: a registered
 * device posts a token that differs from the last one sent, off the main thread.
 */
object NotifySync {

    /** At launch: ask FCM for the current token and send it when it changed. */
    fun refreshInBackground(context: Context) {
        val app = context.applicationContext
        // An unregistered device has nothing to keep in sync, so FCM is not even asked.
        if (!NotifyStore(app).isRegistered()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> sendIfChanged(app, token) }
    }

    /** Post [token] when the device is registered and it differs from the last one sent. */
    fun sendIfChanged(context: Context, token: String) {
        val app = context.applicationContext
        thread(name = "notify-sync", isDaemon = true) { send(app, token) }
    }

    private fun send(context: Context, token: String) {
        val store = NotifyStore(context)
        val secret = store.secret()
        if (!NotifyStore.needsTokenSend(secret != null, token, store.lastToken())) return
        val result = try {
            NotifyApi.sendToken(
                UrlConnectionGet(), BuildConfig.HOST, store.installId(), secret!!, token, BuildConfig.VERSION_CODE,
            )
        } catch (_: Exception) {
            NotifyApi.TokenResult.FAILED
        }
        when (result) {
            NotifyApi.TokenResult.SENT -> store.saveTokenSent(token)
            NotifyApi.TokenResult.GONE -> store.forget()
            // Left as it was, so the next launch or token tries again.
            NotifyApi.TokenResult.FAILED -> {}
        }
    }
}
