// Stand-in for Firebase Cloud Messaging (not served here): one random token per install.
package com.google.firebase.messaging

import android.content.Context
import java.util.UUID

object FirebaseMessaging {
    /**
     * Returns the token synchronously, whereas Firebase's getToken delivers it through an
     * asynchronous Task.
     */
    fun token(context: Context): String {
        val prefs = context.getSharedPreferences("fcm", Context.MODE_PRIVATE)
        return prefs.getString("token", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
    }
}
