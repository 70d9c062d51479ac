/*
 * Keeps the session token, and the device's push token, in SharedPreferences so a stored session
 * survives a restart.
 */
package br.com.brimero.courier

import android.content.Context

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("courier_session", Context.MODE_PRIVATE)

    val token: String?
        get() = prefs.getString("token", null)

    var pushToken: String?
        get() = prefs.getString("push_token", null)
        set(value) = prefs.edit().putString("push_token", value).apply()

    fun setToken(token: String) = prefs.edit().putString("token", token).apply()

    fun clear() = prefs.edit().remove("token").apply()
}
