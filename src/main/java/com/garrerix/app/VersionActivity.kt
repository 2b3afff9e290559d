/*
 * Shows the installed version and, each time the screen resumes, fetches the latest published one
 * on a background thread. The HTTP status and body are turned into an Answer by
 * VersionCheck.interpret, then drawn on the UI thread by show. The checking flag is read and
 * written only on the UI thread, so one request runs at a time; resuming or pressing again
 * mid-request does nothing. Both buttons that leave the screen pass a URL to the launcher activity
 * and finish this one.
 */
package com.garrerix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * The "Version" screen. It shows the installed version, checks the server
 * for the latest published one whenever the screen is resumed, and offers a
 * download when the published build is newer.
 */
class VersionActivity : Activity() {

    /**
     * Set before the thread starts and cleared when its result returns to the UI thread, so a
     * later resume or retry can check again.
     */
    private var checking = false

    private lateinit var latest: TextView
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var download: Button
    private lateinit var again: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version)

        findViewById<TextView>(R.id.v_installed).text =
            VersionCheck.label(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

        latest = findViewById(R.id.v_latest)
        status = findViewById(R.id.v_status)
        progress = findViewById(R.id.v_progress)
        download = findViewById(R.id.v_download)
        again = findViewById(R.id.v_again)

        download.setOnClickListener {
            launch(LaunchUrl.downloadUrl(BuildConfig.HOST))
        }
        again.setOnClickListener { check() }
        findViewById<Button>(R.id.v_open).setOnClickListener {
            launch(LaunchUrl.defaultUrl(BuildConfig.HOST))
        }
    }

    override fun onResume() {
        super.onResume()
        check()
    }

    /** One question, asked on one thread. The UI never waits on the network. */
    private fun check() {
        if (checking) return
        checking = true
        latest.text = getString(R.string.v_checking)
        status.visibility = View.GONE
        progress.visibility = View.VISIBLE
        // show only ever makes the download button visible, never hides it, so hiding it here is
        // what removes an offer left by the previous answer.
        download.visibility = View.GONE
        again.isEnabled = false

        // Runs as a daemon thread so a pending request does not keep the process alive; any
        // exception from the request or interpretation becomes Unknown instead of ending the
        // thread.
        thread(name = "version-screen", isDaemon = true) {
            val answer = try {
                val response = UrlConnectionGet(10_000)
                    .get(LaunchUrl.versionUrl(BuildConfig.HOST))
                VersionCheck.interpret(response.code, response.body)
            } catch (e: Exception) {
                VersionCheck.Answer.Unknown
            }

            runOnUiThread {
                // Cleared before the finishing test so the flag cannot stay stuck; views are left
                // alone once the activity is going away.
                checking = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                show(answer)
            }
        }
    }

    private fun show(answer: VersionCheck.Answer) {
        progress.visibility = View.GONE
        again.isEnabled = true
        status.visibility = View.VISIBLE

        when (answer) {
            VersionCheck.Answer.Unknown -> {
                latest.text = getString(R.string.v_latest_unknown)
                status.text = getString(R.string.v_no_signal)
            }

            VersionCheck.Answer.NonePublished -> {
                latest.text = getString(R.string.v_latest_none)
                status.text = getString(R.string.v_up_to_date)
            }

            is VersionCheck.Answer.Published -> {
                val remote = answer.remote
                val label = VersionCheck.label(remote.versionName, remote.versionCode)
                val onDate = VersionCheck.publishedDate(remote.publishedAt)
                // publishedDate returns null for a blank or non-date timestamp, so the shorter
                // string without a date is used.
                latest.text = if (onDate != null) getString(R.string.v_latest_on, label, onDate)
                              else getString(R.string.v_latest, label)

                // Only version codes are compared: installed 41 and remote 42 offers the download,
                // while an equal or lower code reports up to date even if the names differ.
                if (VersionCheck.isNewer(BuildConfig.VERSION_CODE, remote.versionCode)) {
                    status.text = getString(R.string.v_update_ready)
                    download.visibility = View.VISIBLE
                } else {
                    status.text = getString(R.string.v_up_to_date)
                }
            }
        }
    }

    /** Hand the URL to the launcher activity and close this screen. */
    private fun launch(url: String) {
        startActivity(
            Intent(this, MainLauncherActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // Finishing right after starting the launcher keeps this screen off the back stack.
        finish()
    }
}
