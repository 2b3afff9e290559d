/*
 * Registers this device for push alerts from a deep link that carries a one-time code and a back
 * path. onCreate turns the link's parts into a handoff through NotifyApi.handoff and wires the two
 * buttons. onResume waits until notifications can be shown, then asks FCM for a token. register
 * posts the code, install id and token on a worker thread, stores the returned secret, and draws
 * the outcome on the UI thread. The started flag makes a registration begin at most once for each
 * activity instance.
 */
package com.garrerix.app.notify

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.garrerix.app.BuildConfig
import com.garrerix.app.MainLauncherActivity
import com.garrerix.app.R
import com.garrerix.app.UrlConnectionGet
import com.garrerix.app.VersionCheck
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread

/**
 * The notify screen: `pssports://notify/connect?code=…&back=…` from the site
 * attaches this device to the signed-in account for game alerts.
 */
class NotifyActivity : Activity() {

    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var progress: ProgressBar
    private lateinit var settings: Button
    private lateinit var done: Button
    /**
     * Null when NotifyApi.handoff refuses the link's parts; onResume then returns before it starts
     * anything.
     */
    private var handoff: NotifyApi.Handoff? = null
    /**
     * Set just before the token is requested, so later onResume calls (for example after visiting
     * settings) do not request a token or post the code again.
     */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify)
        title = findViewById(R.id.n_title)
        body = findViewById(R.id.n_body)
        progress = findViewById(R.id.n_progress)
        settings = findViewById(R.id.n_settings)
        done = findViewById(R.id.n_done)
        findViewById<TextView>(R.id.n_version).text = VersionCheck.label(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

        val data = intent?.data
        // Any of the link parts may be null when the intent has no data; NotifyApi.handoff
        // receives them as they are, along with the build's host.
        handoff = NotifyApi.handoff(
            data?.scheme, data?.host, data?.path,
            data?.getQueryParameter("code"), data?.getQueryParameter("back"), BuildConfig.HOST,
        )
        settings.setOnClickListener {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            )
        }
        done.setOnClickListener {
            // With no handoff or no back URL, Done only closes the screen; otherwise the back URL
            // goes to MainLauncherActivity in a new task.
            handoff?.backUrl?.let { back ->
                startActivity(
                    Intent(this, MainLauncherActivity::class.java)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(back))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            finish()
        }
        // A link that does not check out registers nothing.
        if (handoff == null) failed(R.string.notify_expired)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every return, so allowing notifications in settings lets the flow go on.
        val link = handoff ?: return
        if (started) return
        // Started stays false here, so each return to the screen runs this check again.
        if (!NotifyService.canShow(this)) {
            show(R.string.notify_blocked_title, getString(R.string.notify_blocked_body))
            settings.visibility = View.VISIBLE
            return
        }
        started = true
        settings.visibility = View.GONE
        show(R.string.notify_turning_on, getString(R.string.notify_turning_on_body))
        progress.visibility = View.VISIBLE
        // A failed task and a blank token both end in the no-token notice instead of a
        // registration.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            if (token.isNullOrBlank()) failed(R.string.notify_no_token) else register(link, token)
        }
    }

    /** One register post, on its own thread; the answer is shown on the UI thread. */
    private fun register(link: NotifyApi.Handoff, token: String) {
        val store = NotifyStore(applicationContext)
        thread(name = "notify-register", isDaemon = true) {
            // Any exception from the post becomes null, which falls to the else branch below and
            // shows the unreachable notice.
            val answer = try {
                NotifyApi.register(
                    UrlConnectionGet(), BuildConfig.HOST, link.code, store.installId(), token,
                    NotifyApi.deviceLabel(Build.MANUFACTURER, Build.MODEL), BuildConfig.VERSION_CODE,
                )
            } catch (_: Exception) {
                null
            }
            // Saved on the worker before the hop to the UI thread, so the registration is kept
            // even when the screen has closed by then.
            if (answer is NotifyApi.Registered.Yes) store.saveRegistration(answer.secret, token)
            runOnUiThread {
                // A closing or destroyed screen draws nothing; the stored registration above still
                // stands.
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (answer) {
                    is NotifyApi.Registered.Yes -> {
                        show(R.string.notify_on, getString(R.string.notify_on_body))
                        done.visibility = View.VISIBLE
                    }
                    NotifyApi.Registered.Expired -> failed(R.string.notify_expired)
                    NotifyApi.Registered.NotReady -> failed(R.string.notify_not_ready)
                    else -> failed(R.string.notify_unreachable)
                }
            }
        }
    }

    /**
     * Every failure path leaves Done visible, because Done is the only way out that this screen
     * offers.
     */
    private fun failed(reason: Int) {
        show(R.string.notify_failed_title, getString(reason))
        done.visibility = View.VISIBLE
    }

    /**
     * Hiding the progress bar here means every outcome, whether success, block or failure, ends
     * the spinner.
     */
    private fun show(titleRes: Int, text: String) {
        title.text = getString(titleRes)
        body.text = text
        progress.visibility = View.GONE
    }
}
