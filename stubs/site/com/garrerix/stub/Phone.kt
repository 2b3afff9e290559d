// Stand-in (stubs/) for the phone's side under Robolectric: it hands the app intents as the system,
// the launcher and the home screen would, waits for the app's background work, and reads back what
// the screen, the notifications and the cards show. The app's own classes do the rest.
package com.garrerix.stub

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessagingService
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.xmlpull.v1.XmlPullParser

object Phone {
    private const val ANDROID = "http://schemas.android.com/apk/res/android"
    private val APP_THREADS = setOf("version-screen", "notify-register", "notify-sync", "widget-options", "widget-job")
    private var nextWidgetId = 1

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Run the main looper, clock included, until the app's own threads are done. */
    fun settle(maxMs: Long = 30_000) {
        val end = System.nanoTime() + maxMs * 1_000_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val busy = Thread.getAllStackTraces().keys.any { it.isAlive && it.name in APP_THREADS }
            if (!busy) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                return
            }
            Thread.sleep(50)
        } while (System.nanoTime() < end)
    }

    /** Start the activity that the system resolves for [intent]. */
    fun start(intent: Intent): ActivityController<out Activity> {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: error("no activity for $intent")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup().also { settle() }
    }

    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun linkIntent(link: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** An https link handed to the app's launcher activity, as when the user opens a link with the app. */
    fun siteLinkIntent(link: String): Intent = linkIntent(link)
        .setClassName(app, app.packageManager.resolveActivity(launcherIntent(), 0)!!.activityInfo.name)

    /** A device browser: another package that views https links. */
    fun installBrowser() {
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("https")
        })
    }

    /** The launcher's static shortcut [id], read from the launcher activity's android.app.shortcuts. */
    fun shortcutIntent(id: String): Intent {
        val launcher = app.packageManager.resolveActivity(launcherIntent(), 0)!!.activityInfo
        val meta = app.packageManager.getActivityInfo(ComponentName(app, launcher.name), PackageManager.GET_META_DATA).metaData
        val xml = app.resources.getXml(meta.getInt("android.app.shortcuts"))
        var current: String? = null
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG) continue
            if (xml.name == "shortcut") current = xml.getAttributeValue(ANDROID, "shortcutId")
            if (xml.name == "intent" && current == id) {
                return Intent(xml.getAttributeValue(ANDROID, "action"))
                    .setClassName(xml.getAttributeValue(ANDROID, "targetPackage"), xml.getAttributeValue(ANDROID, "targetClass"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        error("no shortcut $id")
    }

    /** FCM's delivery of a data message to the app's messaging service. */
    fun push(data: Map<String, String>) {
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        fcm(intent)
    }

    /** FCM's hand-over of a newly minted token. */
    fun newToken(token: String) = fcm(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token))

    /** Starts the service that takes the app's MESSAGING_EVENT with [intent]. */
    private fun fcm(intent: Intent) {
        val info = app.packageManager.queryIntentServices(
            Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.packageName), 0).first().serviceInfo
        intent.setClassName(app, info.name)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<out android.app.Service>
        Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        settle()
    }

    /** The home screen binds a new card of [provider] as its widget xml describes it. */
    fun bindWidget(provider: Class<*>): Int {
        val cn = ComponentName(app, provider)
        val meta = app.packageManager.getReceiverInfo(cn, PackageManager.GET_META_DATA).metaData
        val xml = app.resources.getXml(meta.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        while (xml.next() != XmlPullParser.START_TAG) continue
        val info = AppWidgetProviderInfo().apply {
            this.provider = cn
            configure = xml.getAttributeValue(ANDROID, "configure")?.let { ComponentName(app.packageName, it) }
            initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0)
        }
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Each update is applied anew in a host view, as a launcher does, so collections get their rows.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        manager.addInstalledProvider(info)
        val id = nextWidgetId++
        manager.bindAppWidgetId(id, cn)
        return id
    }

    fun configureIntent(id: Int): Intent {
        val info = AppWidgetManager.getInstance(app).getAppWidgetInfo(id)
        return Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
    }

    /** The system's broadcast to a card's provider. */
    fun broadcast(id: Int, intent: Intent) = deliver(AppWidgetManager.getInstance(app).getAppWidgetInfo(id).provider, intent)

    private fun deliver(provider: ComponentName, intent: Intent) {
        (Class.forName(provider.className).getDeclaredConstructor().newInstance() as BroadcastReceiver)
            .onReceive(app, intent.setComponent(provider))
        settle()
    }

    /** The phone on a validated internet network. */
    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The home screen removes a card, then tells its provider. */
    fun deleteWidget(id: Int) {
        val provider = AppWidgetManager.getInstance(app).getAppWidgetInfo(id).provider
        ReflectionHelpers.getField<MutableMap<Int, Any>>(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos").remove(id)
        deliver(provider, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    }

    /** The home screen resizes a card and tells its provider. */
    fun resize(id: Int, options: Bundle) {
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options)
        broadcast(id, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
    }

    /** A card's view laid out on a phone-sized screen, so its lists hold their rows as children. */
    fun laidOut(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    fun update(id: Int) = broadcast(id, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))

    /** The job scheduler runs the app's widget job once; true when it finished. */
    fun runJob(): Boolean {
        val cls = Class.forName(app.packageName + ".widget.WidgetJob").asSubclass(JobService::class.java)
        val job = Robolectric.buildService(cls).create().get()
        job.onStartJob(null)
        val end = System.nanoTime() + 60_000_000_000
        while (!shadowOf(job).isJobFinished && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        settle()
        return shadowOf(job).isJobFinished
    }

    /** The visible text of a view tree, one line each, rows of lists and flippers included. */
    fun text(view: View?): List<String> {
        if (view == null || view.visibility != View.VISIBLE) return emptyList()
        val out = mutableListOf<String>()
        if (view is TextView && view.text.isNotEmpty()) out += view.text.toString()
        if (view is AdapterView<*>) {
            val adapter = view.adapter ?: return out
            for (i in 0 until adapter.count) out += text(adapter.getView(i, null, view as ViewGroup))
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) out += text(view.getChildAt(i))
        }
        return out
    }

    fun card(id: Int): List<String> = text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id))

    /** Every activity the app asked the system to start, oldest first. */
    fun startedIntents(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun describe(i: Intent): String = listOfNotNull(i.action, i.dataString, i.component?.className, i.`package`)
        .joinToString(" ")
}
