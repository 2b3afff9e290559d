package com.garrerix.app.notify

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/**
 * The notifications bridge's device-held identity: a random install id (never
 * derived from the device) and, once granted, the entry secret, both kept as
 * Strings in a private preference file.
 */
class NotifyStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The device's install id (32 random hex chars), minted once and then kept. */
    fun installId(): String = synchronized(LOCK) {
        // A stored value that is not 32 lowercase hex characters is replaced with a freshly minted
        // id.
        val existing = prefs.getString(INSTALL_ID, null)
        if (isInstallId(existing)) return existing!!
        val fresh = newInstallId(SecureRandom())
        // apply() writes to disk later, but the in-memory prefs already hold the new value, so the
        // next call reuses it.
        prefs.edit().putString(INSTALL_ID, fresh).apply()
        fresh
    }

    /** The stored entry secret, or null when this device is not attached. */
    fun secret(): String? = prefs.getString(SECRET, null)?.takeIf { isSecret(it) }

    /** Whether a registration is held. */
    fun isRegistered(): Boolean = secret() != null

    /** The last token recorded as sent. */
    fun lastToken(): String? = prefs.getString(TOKEN_SENT, null)

    fun saveRegistration(secret: String, token: String) {
        // Writing the secret and token in one edit stores them together.
        prefs.edit().putString(SECRET, secret).putString(TOKEN_SENT, token).apply()
    }

    /** Record [token] as sent for this device. */
    fun saveTokenSent(token: String) {
        prefs.edit().putString(TOKEN_SENT, token).apply()
    }

    /** Forget the secret and sent token while keeping the install id stable. */
    fun forget() {
        // The install id survives, so a later registration reuses the same id.
        prefs.edit().remove(SECRET).remove(TOKEN_SENT).apply()
    }

    companion object {
        private const val PREFS = "notify"
        private const val INSTALL_ID = "install_id"
        private const val SECRET = "secret"
        private const val TOKEN_SENT = "token_sent"

        /**
         * This lock is shared by every NotifyStore instance, so two stores cannot mint different
         * ids at once.
         */
        private val LOCK = Any()
        /**
         * Only lowercase hex matches; uppercase input is rejected.
         */
        private val HEX32 = Regex("^[a-f0-9]{32}$")
        private val HEX64 = Regex("^[a-f0-9]{64}$")

        fun isInstallId(id: String?): Boolean = id != null && HEX32.matches(id)
        fun isCode(code: String?): Boolean = code != null && HEX32.matches(code)
        fun isSecret(secret: String?): Boolean = secret != null && HEX64.matches(secret)

        /** A fresh 32-hex install id from [random]. */
        fun newInstallId(random: SecureRandom): String =
            ByteArray(16).also { random.nextBytes(it) }
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        /**
         * Whether a token should be posted: only for a registered device, with
         * a non-blank token that differs from the last one sent.
         */
        fun needsTokenSend(registered: Boolean, current: String?, lastSent: String?): Boolean =
            registered && !current.isNullOrBlank() && current != lastSent
    }
}
