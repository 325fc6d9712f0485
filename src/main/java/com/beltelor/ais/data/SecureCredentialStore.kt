package com.beltelor.ais.data

import android.content.Context
import com.google.gson.Gson

/**
 * Keeps the signed-in session in the app's private storage, so a restart restores it.
 */
class SecureCredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("ais_credentials", Context.MODE_PRIVATE)
    private val gson = Gson()

    // A stored value that can't be read back gives no session rather than an error.
    fun load(): AuthSession? =
        prefs.getString("session", null)?.let { runCatching { gson.fromJson(it, AuthSession::class.java) }.getOrNull() }

    fun save(session: AuthSession) {
        prefs.edit().putString("session", gson.toJson(session)).apply()
    }

    fun clear() {
        prefs.edit().remove("session").apply()
    }
}
