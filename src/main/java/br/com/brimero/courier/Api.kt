/*
 * JSON over HTTP to the courier API. The base URL is the courier.api.url system property or the
 * COURIER_API_URL environment variable when set, else BuildConfig.API_BASE_URL. A refused call
 * throws an exception carrying the server's message.
 */
package br.com.brimero.courier

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {
    private val baseUrl: String
        get() = (System.getProperty("courier.api.url") ?: System.getenv("COURIER_API_URL") ?: BuildConfig.API_BASE_URL).trimEnd('/')

    fun load(token: String): JSONObject = call("GET", "/courier", token, null)

    fun action(token: String, payload: JSONObject): JSONObject = call("POST", "/courier/actions", token, payload)

    fun exchangeGoogleToken(idToken: String, legalAccepted: Boolean): JSONObject =
        call("POST", "/auth/google", null, JSONObject().put("idToken", idToken).put("legalAccepted", legalAccepted))

    private fun call(method: String, path: String, token: String?, body: JSONObject?): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val ok = connection.responseCode in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse { JSONObject() }
            if (!ok) throw Exception(json.optString("message").ifBlank { "Falha na comunicação com o servidor (${connection.responseCode})." })
            return json
        } finally {
            connection.disconnect()
        }
    }
}
