/*
 * Renders an invitations block inside a lazy list item: a heading, then one card per invitation
 * object showing the group's name, city and a shortened reference address, followed by two
 * buttons. Each button builds a JSON payload that carries the invitation's id. It passes that
 * payload, the shared MutableState holders and a success text to courierAction. The class keeps
 * no state of its own, since everything it reads or changes lives in the states handed to its
 * constructor.
 */
package br.com.brimero.courier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.brimero.courier.ui.MainButton
import br.com.brimero.courier.ui.QuietButton
import br.com.brimero.courier.ui.SectionCard
import br.com.brimero.courier.ui.SupportText

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Lists the pending group invitations, each with accept and decline actions.
internal class InvitationsItem(
    private val invitations: List<JSONObject>,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val busy: MutableState<Boolean>,
    private val token: MutableState<String?>,
    private val termsRequired: MutableState<Boolean>,
    private val state: MutableState<JSONObject?>,
    private val selectedSection: MutableState<String>,
    private val message: MutableState<String>,
    private val goodMessage: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Convites", style = MaterialTheme.typography.titleLarge)
            // Cards follow the list's order, and an empty list leaves only the heading.
            for (invite in invitations) {
                SectionCard {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The fallback name is used when the invitation object has no group_name
                        // key.
                        Text(
                            invite.optString("group_name", "Grupo privado"),
                            style = MaterialTheme.typography.titleMedium
                        )
                        SupportText(invite.optString("group_city"))
                        // ifBlank replaces a missing, empty or whitespace-only address with "não
                        // informada".
                        val reference = invite.optString("group_reference_address").ifBlank { "não informada" }
                        // take(72) caps the shown text at 72 characters, so a 100-character
                        // address shows only its first 72, while shorter ones are shown whole.
                        SupportText("Referência: " + reference.take(72))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            MainButton({
                                // The accept and decline payloads differ only in their type field,
                                // and both send the same id under membershipId.
                                val payload = JSONObject().put("type", "accept_group_invite")
                                    .put("membershipId", invite.optString("id"))
                                // The last argument is the success text for this action.
                                courierAction(
                                    scope, token, busy, activity, termsRequired, state, selectedSection,
                                    message, goodMessage, payload, "Convite aceito."
                                )
                            }, enabled = !busy.value) {
                                Text("Aceitar")
                            }
                            QuietButton({
                                val payload = JSONObject().put("type", "decline_group_invite")
                                    .put("membershipId", invite.optString("id"))
                                // Same call as for accept, with the decline payload and its own
                                // success text.
                                courierAction(
                                    scope, token, busy, activity, termsRequired, state, selectedSection,
                                    message, goodMessage, payload, "Convite recusado."
                                )
                            }, Modifier.heightIn(min = 52.dp), !busy.value) {
                                Text("Recusar")
                            }
                        }
                    }
                }
            }
        }
    }
}
