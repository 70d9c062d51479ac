// Stand-in for Google sign-in: a Credential Manager provider that answers GetGoogleIdOption with a
// GoogleIdTokenCredential for the account named by the courier.google.account setting (an unsigned
// ID token carrying its e-mail), or with no credential when the setting is empty. Robolectric only.
package br.com.brimero.courier.stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleSignInStand(@Suppress("unused") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = System.getProperty(ACCOUNT).orEmpty().trim()
        if (email.isEmpty()) return executor.execute { callback.onError(NoCredentialException("Nenhuma conta Google no aparelho.")) }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = JSONObject().put("email", email).put("name", email.substringBefore('@'))
        // The third segment is left empty, unlike real Google ID tokens, which are signed JWTs
        // whose signature a verifier checks against Google's public keys.
        val idToken = encoder.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." +
            encoder.encodeToString(payload.toString().toByteArray()) + "."
        val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        const val ACCOUNT = "courier.google.account"

        /** Declares this provider in the app's package the way a provider library's manifest does. */
        fun install(context: Context) {
            val service = ServiceInfo().apply {
                packageName = context.packageName
                name = GoogleSignInStand::class.java.name
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStand::class.java.name) }
            }
            shadowOf(context.packageManager).addOrUpdateService(service)
            // No framework credential service: Credential Manager then uses the declared provider.
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        }
    }
}
