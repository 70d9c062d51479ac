/*
 * Renders, inside a lazy list item, the section that lists public groups the courier can join. The
 * heading text depends on the join mode, and each group gets a card with its name, city, shortened
 * reference address and distance. The bottom of each card depends on the group's membership status
 * and the join mode. The screen state arrives as MutableState holders: the item reads busy and the
 * distance map, and passes the other holders to action together with a request_group_join request
 * when the join button is pressed.
 */
package br.com.brimero.courier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import br.com.brimero.courier.ui.MainButton
import br.com.brimero.courier.ui.SectionCard
import br.com.brimero.courier.ui.SupportText
import br.com.brimero.courier.ui.shortTime
import br.com.brimero.courier.ui.theme.BrimeroColors

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Holds the caller's state holders so that invoke can draw the section and wire the join button
 * without receiving a long parameter list on every call.
 */
internal class PublicGroupsItem(
    private val groupJoinMode: String,
    private val availablePublicGroups: List<JSONObject>,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val locationFresh: Boolean,
    private val groupDistancesKm: MutableState<Map<String, Double>>,
    private val busy: MutableState<Boolean>,
    private val token: MutableState<String?>,
    private val termsRequired: MutableState<Boolean>,
    private val appState: MutableState<JSONObject?>,
    private val selectedSection: MutableState<String>,
    private val message: MutableState<String>,
    private val goodMessage: MutableState<String>,
) {
    /**
     * Called from a lazy list item, and recomposes whenever busy or groupDistancesKm, which it
     * reads here, change value.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Grupos públicos da sua região", style = MaterialTheme.typography.titleLarge)
                // Only the two named mode strings get their own text; any other value, including
                // an empty one, shows the text about release after a configured deadline.
                SupportText(
                    if (groupJoinMode == "public_auto_join_by_city") {
                        "A entrada em grupos públicos da cidade é automática."
                    } else if (groupJoinMode == "operator_approval") {
                        "Peça entrada e aguarde aprovação da operação."
                    } else {
                        "Peça entrada; a liberação ocorre após o prazo configurado."
                    },
                )
                // An empty list shows a single notice instead of cards.
                if (availablePublicGroups.isEmpty()) {
                    SupportText("Não há outros grupos públicos disponíveis na sua região.")
                } else {
                    // optString returns an empty string for a missing key, so a group without
                    // membership_status matches neither status branch below and falls through to
                    // the mode-based branches.
                    availablePublicGroups.forEach { group ->
                        val membershipStatus = group.optString("membership_status")
                        SectionCard {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(group.optString("name"), style = MaterialTheme.typography.titleMedium)
                                SupportText(group.optString("city"))
                                // A blank address becomes the placeholder, and the result is cut
                                // to 72 characters; for example, a 100-character address shows
                                // only its first 72.
                                SupportText("Referência: ${group.optString("reference_address").ifBlank { "não informada" }.take(72)}")
                                // The colour follows the same map lookup: muted when the group id
                                // has no distance entry, accent2 when one exists.
                                Text(
                                    text = groupDistanceLabel(
                                        locationFresh = locationFresh,
                                        groupDistancesKm = groupDistancesKm,
                                        groupId = group.optString("id"),
                                        referenceAddress = group.optString("reference_address"),
                                    ),
                                    color = if (groupDistancesKm.value[group.optString("id")] == null) BrimeroColors.Muted else BrimeroColors.Accent2,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                                if (membershipStatus == "requested") {
                                    val authorizationText = if (groupJoinMode == "operator_approval") {
                                        "Pedido enviado. Aguarde aprovação da operação."
                                    } else {
                                        // The fallback applies only when the key is absent or
                                        // null, and shortTime then receives that phrase in place
                                        // of a timestamp.
                                        val autoApproveAt = group.optString("auto_approve_at", "em breve")
                                        "Pedido enviado. A liberação automática está prevista para ${shortTime(autoApproveAt)}."
                                    }
                                    Text(authorizationText)
                                } else if (membershipStatus == "invited") {
                                    Text("Há um convite pendente para este grupo.")
                                } else if (groupJoinMode == "public_auto_join_by_city") {
                                    // In auto-join mode no button is offered, because entry is not
                                    // requested by the courier.
                                    Text("A entrada é automática para sua cidade. Se não for liberada, fale com a operação.")
                                } else {
                                    // The button is disabled while busy is true. remember rebuilds
                                    // the click lambda only when scope, activity, group or mode
                                    // change; the state holders are captured by reference, so the
                                    // lambda reads their current values when it runs.
                                    MainButton(enabled = !busy.value, onClick = remember(scope, activity, group, groupJoinMode) {
                                        {
                                            // The success message follows the same mode split as
                                            // the heading, so approval mode mentions operator
                                            // approval and every other mode points to Grupos.
                                            action(
                                                scope = scope,
                                                token = token,
                                                busy = busy,
                                                activity = activity,
                                                termsRequired = termsRequired,
                                                appState = appState,
                                                selectedSection = selectedSection,
                                                message = message,
                                                goodMessage = goodMessage,
                                                request = JSONObject().put("type", "request_group_join").put("groupId", group.optString("id")),
                                                successMessage = if (groupJoinMode == "operator_approval") {
                                                    "Pedido enviado para aprovação da operação."
                                                } else {
                                                    "Pedido enviado. Acompanhe em Grupos."
                                                },
                                            )
                                        }
                                    }) {
                                        Text("Pedir entrada")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
