/*
 * Signs the courier out. When current is non-null it first tries the offline action on the IO
 * dispatcher. It then clears the session store and resets the shared Compose state, so the UI
 * starts from a clean state.
 */
package br.com.brimero.courier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun signOut(
    current: String?,
    activity: MainActivity,
    token: MutableState<String?>,
    state: MutableState<JSONObject?>,
    selectedSection: MutableState<String>,
) {
    // Going offline is best effort; the local session is cleared either way.
    current?.let {
        // Any exception from the network call is swallowed here, so an unreachable or rejecting
        // server cannot stop the local reset below.
        runCatching {
            withContext(Dispatchers.IO) {
                signOutOnline(it)
            }
        }
    }
    activity.sessionStore.clear()
    token.value = null
    state.value = null
    // Sends the UI back to the rides section for the next sign-in.
    selectedSection.value = "rides"
}
