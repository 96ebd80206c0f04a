/*
 * Reports notification permission to the page as the string granted or denied, and opens the
 * system notification settings for this app.
 */
package kz.braleza.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.provider.Settings

object PushPermission {
    /**
     * Granted needs notifications enabled and, from Android 13 on, the POST_NOTIFICATIONS runtime
     * grant; a null NotificationManager gives denied.
     */
    fun status(context: Context) =
        if (context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(POST_NOTIFICATIONS) == PERMISSION_GRANTED)
        ) "granted" else "denied"

    /**
     * NEW_TASK allows starting from any context, not only an activity.
     */
    fun openSettings(context: Context) = context.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
