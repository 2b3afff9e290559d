// Stand-in (stubs/) for Firebase Cloud Messaging's message: the data payload of a delivered
// message, read from the extras that the phone handed the service.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    /** The message's string key/value pairs, without the transport's own google. and gcm. keys. */
    val data: Map<String, String>
        get() = bundle.keySet()
            .filter { !it.startsWith("google.") && !it.startsWith("gcm.") }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()
}
