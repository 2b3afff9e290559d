// The start (stubs/): starts the site stand-in, hands the app one intent as the phone would, and
// prints what then shows and which intents the app started. The argument comes as -Dstart=…:
// nothing (the launcher icon), a link (https://…, pssports://…), version (the static shortcut),
// push:<k=v&…> (an FCM data message) or widget:<upcoming|live|team|bracket> (place a card).
package com.garrerix.stub

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartDriver {

    @Test
    fun start() {
        val arg = System.getProperty("start").orEmpty().trim()
        val site = SiteStub().start()
        try {
            // The notification permission is granted here without any prompt, unlike a real phone,
            // where POST_NOTIFICATIONS is a runtime permission that the user must allow before the
            // app's notifications show.
            shadowOf(Phone.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
            Phone.installBrowser()
            Phone.online()
            println("== start: ${arg.ifEmpty { "launcher icon" }}")
            when {
                arg.startsWith("push:") -> {
                    Phone.push(SiteStub.params(arg.removePrefix("push:")))
                    Phone.notifications().forEach {
                        println("notification: ${it.extras.getString("android.title")} | ${it.extras.getString("android.text")}")
                        println("tap opens: ${Phone.describe(shadowOf(it.contentIntent).savedIntent)}")
                    }
                }
                arg.startsWith("widget:") -> widget(arg.removePrefix("widget:"))
                else -> {
                    val intent = when {
                        arg.isEmpty() -> Phone.launcherIntent()
                        arg == "version" -> Phone.shortcutIntent("version")
                        arg.startsWith("https://") -> Phone.siteLinkIntent(arg)
                        else -> Phone.linkIntent(arg)
                    }
                    screen(Phone.start(intent).get())
                }
            }
            Phone.startedIntents().forEach { println("started: ${Phone.describe(it)}") }
            println("site requests: ${site.requests}")
        } finally {
            site.stop()
        }
    }

    private fun screen(activity: Activity) {
        println("screen: ${activity.javaClass.simpleName}${if (activity.isFinishing) " (closed)" else ""}")
        Phone.text(activity.window.decorView).forEach { println("  $it") }
    }

    private fun widget(kind: String) {
        val provider = Class.forName("com.garrerix.app.widget." + kind.replaceFirstChar { it.uppercase() } + "Widget")
        val id = Phone.bindWidget(provider)
        val settings = Phone.start(Phone.configureIntent(id))
        screen(settings.get())
        settings.get().findViewById<Button>(com.garrerix.app.R.id.c_save).performClick()
        Phone.settle()
        println("settings result: ${if (shadowOf(settings.get()).resultCode == Activity.RESULT_OK) "OK" else "CANCELED"}")
        Phone.update(id)
        println("refresh run finished: ${Phone.runJob()}")
        println("card ${AppWidgetManager.getInstance(Phone.app).getAppWidgetInfo(id).provider.shortClassName}:")
        Phone.card(id).forEach { println("  $it") }
    }
}
