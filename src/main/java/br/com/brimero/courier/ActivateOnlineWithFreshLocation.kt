/*
 * Sends a fresh location on the IO dispatcher. On success it starts LocationService in the
 * foreground and calls done with null. On failure it reports the failure and passes done an error
 * message.
 */
package br.com.brimero.courier

import android.content.Intent
import android.location.Location
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.activateOnlineWithFreshLocation(token: String, location: Location, done: (String?) -> Unit) {
    val result = runCatching {
        withContext(Dispatchers.IO) { sendFreshLocation(token, location) }
    }
    // If starting the service throws, that error is swallowed, so done still gets null once the
    // location was sent.
    result.fold(
        onSuccess = {
            runCatching { ContextCompat.startForegroundService(this, Intent(this, LocationService::class.java)) }
            done(null)
        },
        onFailure = {
            withContext(Dispatchers.IO) { reportLocationFailure(token) }
            done(it.message ?: "Não foi possível ativar a localização em tempo real.")
        }
    )
}
