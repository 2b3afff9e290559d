package com.garrerix.app

import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Bundle
import com.google.androidbrowserhelper.trusted.LauncherActivity
import com.garrerix.app.notify.NotifySync
import com.garrerix.app.widget.WidgetSync

/**
 * The launcher. Defers to TWA's LauncherActivity to open the TWA, with a
 * single resolved launch URL tagged with this build's version code.
 */
class MainLauncherActivity : LauncherActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drop the "Site settings" dynamic shortcut so it can't be long-pressed.
        dropSiteSettingsShortcut()
        try {
            NotifySync.refreshInBackground(this)
        } catch (_: Exception) { /* never crash the launcher over a menu pin */ }
        // Only when this wrapper has widgets: don't wake the server for users
        // who never touched widgets.
        try {
            if (WidgetSync.hasWidgets(this)) WidgetSync.refreshInBackground(this)
        } catch (_: Exception) { /* widgets are non-fatal — never crash the launcher */ }
    }

    override fun onResume() {
        super.onResume()
        // The shortcut may appear after launch; catch it as soon as we're in
        // front again (idempotent).
        dropSiteSettingsShortcut()
    }

    // Remove the TWA-added "Site settings" dynamic shortcut so it can't be
    // long-pressed on the home-screen icon. The shortcut is DYNAMIC, so we
    // must delete it dynamically. Defensive, try/catch-wrapped.
    private fun dropSiteSettingsShortcut() {
        try {
            val sm = getSystemService(ShortcutManager::class.java) ?: return
            val ids = sm.dynamicShortcuts.map { it.id }
            if (ids.isNotEmpty()) sm.removeDynamicShortcuts(ids)
        } catch (_: Exception) { /* shortcut housekeeping must never crash */ }
    }

    // TWA opens exactly this one URI: the requested url if it is ours, else
    // the site root, tagged with this build's version code.
    override fun getLaunchingUrl(): Uri {
        val requested = intent?.data?.toString()
        return Uri.parse(LaunchUrl.resolve(requested, BuildConfig.HOST, BuildConfig.VERSION_CODE))
    }
}
