/*
 * Posts one notification for each broadcast it receives, taking the title and message from the
 * intent's "title" and "message" string extras. Before building, it makes sure the notification
 * channel exists on Android 8.0 and later. The notification uses a stock info icon and default
 * priority, and carries a copy of every extra from the intent. Each notification is posted under
 * an ID taken from the current time.
 */
package com.quaretro.custommodule

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

class LocalNotificationPublisher : BroadcastReceiver() {

    // ── Constants ─────────────────────────────────────────────────────────────

    private val channelID = "EVENT7IFY"

    override fun onReceive(context: Context, intent: Intent) {
        // Runs on every broadcast, because on API 26+ a notification posted to a channel that does
        // not exist is not shown; re-creating a channel with the same ID does not add a duplicate.
        createNotificationChannel(context)

        // Both values are null when the extra is missing, and the builder then leaves that field
        // empty.
        val notificationTitle = intent.getStringExtra("title")
        val notificationMessage = intent.getStringExtra("message")
        val notificationExtras = intent.extras

        // ── Build Notification ────────────────────────────────────────────────
        // Attach the original intent extras to the notification builder.

        val notificationBuilder = NotificationCompat.Builder(context, channelID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(notificationTitle)
            .setContentText(notificationMessage)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        if (notificationExtras != null) {
            notificationBuilder.setExtras(notificationExtras)
        }

        // ── Show Notification ─────────────────────────────────────────────────
        // Uses currentTimeMillis as ID so multiple notifications don't overwrite each other.

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // toInt() keeps only the low 32 bits of the milliseconds, so the ID may be negative, and
        // two broadcasts in the same millisecond share an ID, so the later one replaces the
        // earlier.
        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }

    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val name: CharSequence = "Reminders"
            val description = "Your meetings and session reminders"

            val notificationChannel = NotificationChannel(channelID, name, importance)
            notificationChannel.description = description

            val notificationManager =
                context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

}
