/*
 * Runs the proof-photo upload on the IO dispatcher and reports the outcome through shared Compose
 * state. On success it sets a confirmation message and calls refreshCourier to reload the data. On
 * failure it shows the exception's message. Either way the photo file is deleted and busy is reset
 * to false.
 */
package br.com.brimero.courier

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun finishProofPhoto(
    file: File,
    orderId: String,
    latitude: Double,
    longitude: Double,
    current: String,
    message: androidx.compose.runtime.MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    token: androidx.compose.runtime.MutableState<String?>,
    state: androidx.compose.runtime.MutableState<JSONObject?>,
    goodMessage: androidx.compose.runtime.MutableState<String>,
    termsRequired: androidx.compose.runtime.MutableState<Boolean>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            uploadProofPhoto(orderId, file, latitude, longitude, current)
        }
    }.onSuccess {
        message.value = "Foto registrada. Agora confirme a entrega."
        refreshCourier(scope, token, state, message, goodMessage, termsRequired)
    }.onFailure {
        // The fallback text is used only when the exception carries no message.
        message.value = it.message ?: "Não foi possível enviar a foto."
    }
    // The file is deleted after both outcomes, so a failed upload needs a new photo rather than a
    // retry with this file.
    file.delete()
    busy.value = false
}
