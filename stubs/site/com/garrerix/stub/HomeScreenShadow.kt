// Stand-in (stubs/) for the home screen's side of AppWidgetManager under Robolectric: like a
// launcher, it applies a card's RemoteViews on its own UI thread, whichever thread sent them, and
// applies a partial update to the card's view as it stands.
package com.garrerix.stub

import android.appwidget.AppWidgetManager
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

@Implements(AppWidgetManager::class)
class HomeScreenShadow : ShadowAppWidgetManager() {
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        main.post { super.updateAppWidget(appWidgetId, views) }
    }

    @Implementation
    fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) {
        main.post { getViewFor(appWidgetId)?.let { views.reapply(RuntimeEnvironment.getApplication(), it) } }
    }
}
