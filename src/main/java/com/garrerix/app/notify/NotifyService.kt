package com.garrerix.app.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garrerix.app.BuildConfig
import com.garrerix.app.MainLauncherActivity
import com.garrerix.app.R

/**
 * Receives FCM data messages and surfaces them as system notifications; a
 * new token is handed to [NotifySync.sendIfChanged].
 */
class NotifyService : FirebaseMessagingService() {

    companion object {
        /**
         * The system keeps the user's settings under this id, so renaming it creates a separate
         * channel.
         */
        const val CHANNEL = "game_alerts"

        /**
         * Notification id for a tagged note: the tag tells tagged notes apart,
         * so a repeat with the same tag replaces the prior entry instead of
         * stacking. Untagged notes take a fresh timestamp id.
         */
        private const val TAGGED_ID = 1

        /** Creates the alerts channel once (idempotent); returns the manager, or null. */
        fun ensureChannel(context: Context): NotificationManager? {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return null
            // The channel is created only when absent, so a repeat call is a lookup.
            if (manager.getNotificationChannel(CHANNEL) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        context.getString(R.string.notify_channel),
                        NotificationManager.IMPORTANCE_HIGH,
                    ).apply { description = context.getString(R.string.notify_channel_desc) },
                )
            }
            return manager
        }

        /**
         * Whether a note can be posted right now — permission, app toggle, and
         * channel importance all checked (notify() alone fails silently).
         */
        fun canShow(context: Context): Boolean {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions skip
            // this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) return false
            val manager = ensureChannel(context) ?: return false
            if (!manager.areNotificationsEnabled()) return false
            val channel = manager.getNotificationChannel(CHANNEL)
            // If the channel still cannot be found after ensureChannel, posting is allowed.
            return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
        }

        /** Surface one note; a silent no-op when permission is missing or the channel is off. */
        fun show(context: Context, note: NotifyApi.Note) {
            if (!canShow(context)) return
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // All tagged notes share id 1, so the tag alone decides replacement. Untagged ids mask
            // the clock to 31 bits to stay non-negative.
            val id = if (note.tag != null) TAGGED_ID else (System.currentTimeMillis() and 0x7FFFFFFFL).toInt()
            // A tap opens the note's URL in MainLauncherActivity.
            val open = Intent(context, MainLauncherActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(note.url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The tag, or else the URL, picks the request code. FLAG_UPDATE_CURRENT then refreshes
            // a matching PendingIntent with this note's URL, and FLAG_IMMUTABLE stops later
            // senders from altering it.
            val pending = PendingIntent.getActivity(
                context,
                (note.tag ?: note.url).hashCode(),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val built = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getColor(R.color.icon_start))
                // An empty title falls back to the app name.
                .setContentTitle(note.title.ifEmpty { context.getString(R.string.app_name) })
                .setContentText(note.body)
                .setStyle(Notification.BigTextStyle().bigText(note.body))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setShowWhen(true)
                .build()
            try {
                // When the tag is null, the id alone identifies the entry.
                manager.notify(note.tag, id, built)
            } catch (_: SecurityException) {
                // Permission flipped off between canShow() and notify().
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // note() accepts a payload url only when LaunchUrl trusts it for this host.
        val note = NotifyApi.note(message.data, BuildConfig.HOST) ?: return
        show(this, note)
    }

    @Deprecated(message = "Firebase 25 prefers onRegistered after opting in to register(); we use the default getToken path.")
    override fun onNewToken(token: String) {
        NotifySync.sendIfChanged(applicationContext, token)
    }
}
