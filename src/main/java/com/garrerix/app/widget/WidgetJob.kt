package com.garrerix.app.widget

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlin.concurrent.thread

/**
 * The widgets' background refresh: one [WidgetSync.refresh] run off the main
 * thread, then the next run scheduled from what the cards now hold.
 */
class WidgetJob : JobService() {

    @Volatile
    private var stop = false

    /** Whether the system has asked this run to stop. */
    fun stopped(): Boolean = stop

    override fun onStartJob(params: JobParameters?): Boolean {
        stop = false
        thread(name = "widget-job", isDaemon = true) {
            val worth = WidgetSync.refresh(this) { stopped() }
            if (!stopped()) {
                WidgetSync.scheduleNext(this)
                // A failed run worth another look comes back soon rather than at the next tick.
                if (worth) scheduleTick(this, RETRY_MS)
            }
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        stop = true
        return false
    }

    companion object {
        private const val REFRESH_ID = 7100
        private const val TICK_ID = 7101
        private const val RETRY_MS = 60_000L

        fun refreshNow(context: Context) = refreshNow(context, false)

        /** Run a refresh as soon as there is a network; [replace] drops one already waiting. */
        fun refreshNow(context: Context, replace: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            if (!replace && scheduler.getPendingJob(REFRESH_ID) != null) return
            scheduler.schedule(job(context, REFRESH_ID).build())
        }

        /** The next run in [ms], or none when null. */
        fun scheduleTick(context: Context, ms: Long?) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            if (ms == null) scheduler.cancel(TICK_ID)
            else scheduler.schedule(job(context, TICK_ID).setMinimumLatency(ms).build())
        }

        private fun job(context: Context, id: Int): JobInfo.Builder =
            JobInfo.Builder(id, ComponentName(context, WidgetJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
    }
}
