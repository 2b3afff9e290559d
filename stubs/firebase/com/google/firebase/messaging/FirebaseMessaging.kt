// Stand-in (stubs/) for Firebase Cloud Messaging's entry point: without Google's servers it mints
// this install's push token itself, once, and hands it out as a completed Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseMessaging private constructor() {

    private val minted: String by lazy {
        ByteArray(24).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /** This install's push token. */
    val token: Task<String>
        get() = Tasks.forResult(minted)

    companion object {
        private val INSTANCE = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = INSTANCE
    }
}
