package ru.wellalix.customerdisplay.firebase

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import ru.wellalix.customerdisplay.reportsendservice.io

/**
 * The host's part of Firebase: the service the manifest registers for MESSAGING_EVENT, as
 * Firebase creates it.
 */
fun messagingService(): FirebaseMessagingService {
    val app = RuntimeEnvironment.getApplication()
    val name = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        .single().serviceInfo.name
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildService(Class.forName(name) as Class<FirebaseMessagingService>).create().get()
}

/** Delivers a push message with [data], on a worker thread as Firebase does. */
fun push(vararg data: Pair<String, String>) {
    val message = RemoteMessage.Builder("shop@fcm.googleapis.com").setData(mapOf(*data)).build()
    val service = messagingService()
    io { service.onMessageReceived(message) }
}
