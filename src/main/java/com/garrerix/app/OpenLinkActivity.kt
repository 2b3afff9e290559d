package com.garrerix.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * The external-link gate. Shows a brief notice naming the destination, then
 * opens it ONCE in a DEVICE BROWSER (ACTION_VIEW), auto-closing (or staying
 * with a close button if no browser is available). Refuses invalid or
 * off-allow-list targets as a normal in-app notice.
 */
class OpenLinkActivity : Activity() {

    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var close: Button
    private val handler = Handler(Looper.getMainLooper())
    private var opened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_link)
        title = findViewById(R.id.o_title)
        body = findViewById(R.id.o_body)
        close = findViewById(R.id.o_close)
        close.setOnClickListener { finish() }

        val target = OutLink.fromLink(intent?.dataString)
        if (target == null) {
            // Inert: never load it, never silent-no-op — say so.
            title.text = getString(R.string.o_refused_title)
            body.text = getString(R.string.o_refused_body)
            close.visibility = View.VISIBLE
            return
        }
        // A re-created activity (savedInstanceState != null) closes instead of
        // opening the link again.
        if (savedInstanceState != null) {
            finish()
            return
        }
        title.text = getString(R.string.o_opening, OutLink.label(target))
        body.text = target
        // One quick beat so the destination is legible + the user can CANCEL
        // (finish() before the delay).
        handler.postDelayed({ open(target) }, SHOW_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null) // never fire a post-destroy open
        super.onDestroy()
    }

    /** Open once in the device browser; auto-close on success. */
    private fun open(target: String) {
        if (opened || isFinishing) return
        opened = true
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(target))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Pin a browser other than this app so the link never lands back here.
        browserPackage()?.let { i.setPackage(it) }
        try {
            startActivity(i)
            finish()
        } catch (_: ActivityNotFoundException) {
            title.text = getString(R.string.o_no_browser_title)
            body.text = getString(R.string.o_no_browser_body, target)
            close.visibility = View.VISIBLE
        }
    }

    /** The non-wrapper browser: OS default (excluding ours) else Chrome
     *  else any other browsable handler. Null -> resolve normally. */
    private fun browserPackage(): String? {
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val pm = packageManager
        val def = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
        val candidates = pm.queryIntentActivities(probe, PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }
            .filter { it != packageName }
            .distinct()
        return when {
            def != null && def in candidates -> def
            CHROME in candidates -> CHROME
            else -> candidates.firstOrNull()
        }
    }

    private companion object {
        const val CHROME = "com.android.chrome"
        // The beat the user sees before the hand-off.
        const val SHOW_MS = 700L
    }
}
