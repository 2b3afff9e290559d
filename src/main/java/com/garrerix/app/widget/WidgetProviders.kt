/*
 * Holds the home-screen card behaviour that the four providers share, with two of them adding
 * their own taps. Each update draws every card from its stored state, then schedules a refresh
 * job. Deleting cards forgets their state and stops the redraw once no cards remain. A refresh tap
 * replaces any waiting refresh job. The live card turns its flipper in place, and the bracket card
 * stores the chosen side and redraws.
 */
package com.garrerix.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import com.garrerix.app.R

/** What the four home-screen cards share: draw, refresh, forget. */
abstract class WidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Draw from what each card holds now, then ask for fresh data.
        for (id in ids) draw(context, manager, id)
        // Without replace, this schedules nothing when a refresh job is already pending, so many
        // updates queue only one job.
        WidgetJob.refreshNow(context)
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle?) {
        // The team and bracket cards fit what they show to the card's size.
        draw(context, manager, id)
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        WidgetSync.forget(context, ids)
        // The redraw is cancelled only once the last card is gone.
        if (!WidgetSync.hasWidgets(context)) WidgetSync.cancelRedraw(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // A refresh tap passes replace, so it drops a waiting refresh job and schedules a new one.
        if (intent.action == WidgetViews.ACTION_REFRESH) WidgetJob.refreshNow(context, true)
    }

    protected fun draw(context: Context, manager: AppWidgetManager, id: Int) {
        // Each card's mode is read by its id, so one provider class can draw cards in different
        // modes.
        manager.updateAppWidget(id, WidgetSync.views(context, id, WidgetSync.mode(context, id)))
    }

    /**
     * An intent without the extra yields INVALID_APPWIDGET_ID, which the receivers below check
     * before acting.
     */
    protected fun cardId(intent: Intent): Int =
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
}

class UpcomingWidget : WidgetProvider()

class TeamWidget : WidgetProvider()

class LiveWidget : WidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            WidgetViews.ACTION_PREV, WidgetViews.ACTION_NEXT -> {
                val id = cardId(intent)
                if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return
                // Only the flipper of that card turns; the rest of the card stays as drawn.
                val turn = RemoteViews(context.packageName, R.layout.widget_live)
                if (intent.action == WidgetViews.ACTION_NEXT) turn.showNext(R.id.l_flip) else turn.showPrevious(R.id.l_flip)
                // A partial update merges only the flipper step into the card, leaving the rest of
                // the views as they were drawn.
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(id, turn)
            }
            WidgetViews.ACTION_REDRAW -> WidgetSync.renderAll(context)
        }
    }
}

class BracketWidget : WidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action != WidgetViews.ACTION_SIDE) return
        val id = cardId(intent)
        val side = intent.getStringExtra(WidgetViews.EXTRA_SIDE)
        // A tap that lacks a card id or a side changes nothing.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID || side == null) return
        WidgetSync.setSide(context, id, side)
        draw(context, AppWidgetManager.getInstance(context), id)
    }
}
