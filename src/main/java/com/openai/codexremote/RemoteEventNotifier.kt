/*
 * Turns each RemoteNotificationSpec into a high-priority notification whose tap opens the app's
 * launch activity and whose buttons carry an approval id, a decision and the notification id to
 * the relay service. The channel is created in the constructor, so every later show posts onto it.
 * spec.id is both the notification id and the tap intent's request code, so posting a spec whose
 * id is already shown replaces that notification.
 */
package com.openai.codexremote

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Posts the notifications that remoteNotificationForEvent describes on a channel of its own. Each
 * approval button starts RemoteRelayService, which sends the decision and cancels the notification.
 */
class RemoteEventNotifier(context: Context) {
    private val appContext = context.applicationContext
    /**
     * May be null; every use goes through ?., so without the service both show and cancel do
     * nothing.
     */
    private val manager = appContext.getSystemService(NotificationManager::class.java)

    init {
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Codex activity", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    fun show(spec: RemoteNotificationSpec) {
        val builder = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(spec.title)
            .setContentText(spec.body)
            .setPriority(spec.priority)
            .setAutoCancel(true)
        // With no launch intent the notification gets no tap action, but its approval buttons are
        // still added.
        appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.let { openIntent ->
            builder.setContentIntent(PendingIntent.getActivity(appContext, spec.id, openIntent, FLAGS))
        }
        spec.actions.forEach { action ->
            val intent = Intent(appContext, RemoteRelayService::class.java)
                .setAction(RemoteRelayService.ACTION_RESPOND_APPROVAL)
                .putExtra(RemoteRelayService.EXTRA_APPROVAL_ID, action.approvalId)
                .putExtra(RemoteRelayService.EXTRA_APPROVAL_DECISION, action.decision)
                .putExtra(RemoteRelayService.EXTRA_NOTIFICATION_ID, spec.id)
            // A request code of its own per button, or the buttons would share one intent's extras.
            val requestCode = "${spec.id}:${action.decision}".hashCode()
            builder.addAction(
                R.drawable.ic_launcher_monochrome,
                action.label,
                PendingIntent.getForegroundService(appContext, requestCode, intent, FLAGS),
            )
        }
        manager?.notify(spec.id, builder.build())
    }

    fun cancel(id: Int) {
        manager?.cancel(id)
    }

    private companion object {
        const val CHANNEL_ID = "codex_remote_events"
        /**
         * UPDATE_CURRENT lets a repost with the same request code carry the new extras; IMMUTABLE
         * stops whoever fires the intent from changing them.
         */
        const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
