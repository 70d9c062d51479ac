/*
 * Runs a Google sign-in through Credential Manager, trades the returned ID token for a login
 * response on the IO dispatcher, and writes the outcome into the Compose state holders it
 * receives. A "pending" status shows an approval message. Any other status stores the session
 * token and mirrors it into `token`. Every failure becomes a message for the user, and `busy` is
 * reset to false on every exit path.
 */
package br.com.brimero.courier

import androidx.compose.runtime.MutableState
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun googleSignIn(
    activity: MainActivity,
    legalAccepted: MutableState<Boolean>,
    message: MutableState<String>,
    approvalPending: MutableState<Boolean>,
    token: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // With account filtering and auto-select both off, the picker lists all Google accounts on
        // the device and waits for the user to pick one.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val credentialManager = CredentialManager.create(activity)
        val result = credentialManager.getCredential(activity, request)
        val credential = result.credential
        // Only a custom credential of the Google ID token type is accepted. Anything else goes to
        // error(), and the generic catch below shows its message.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
            // The exchange block of googleTokenResponse runs on the IO dispatcher, so the caller's
            // context is not blocked while it works.
            val loginJson: JSONObject = withContext(Dispatchers.IO, googleTokenResponse(googleCredential.idToken, legalAccepted))
            // "pending" leaves the stored token untouched and sets approvalPending, which switches
            // the main button label. Any other status needs a "token" field, because getString
            // throws when it is missing.
            if (loginJson.optString("status") == "pending") {
                message.value = loginJson.optString("message", "Solicitação enviada. Aguarde aprovação.")
                approvalPending.value = true
            } else {
                // The token is persisted in sessionStore before the UI state changes.
                activity.sessionStore.setToken(loginJson.getString("token"))
                token.value = loginJson.getString("token")
                message.value = ""
                approvalPending.value = false
            }
        } else {
            error("O Google não retornou uma credencial de login válida.")
        }
    } catch (_: NoCredentialException) {
        message.value = "Nenhuma conta Google foi selecionada. Tente novamente."
        approvalPending.value = false
    } catch (error: Exception) {
        message.value = error.message ?: "Não foi possível entrar com Google."
        approvalPending.value = false
    } finally {
        // This runs after success and after both catches alike.
        busy.value = false
    }
}
