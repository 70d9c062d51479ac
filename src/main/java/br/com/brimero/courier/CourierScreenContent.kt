/*
 * Renders the full-screen view of a single delivery offer. It shows the fee, distance, pickup and
 * drop-off facts, a route menu that hands addresses to the activity's map helpers, and accept and
 * decline buttons. Accept and decline first clear the pending offer from the Compose popup states
 * and from the activity's pending fields. They then pass a typed JSON action to courierAction
 * along with the shared token, busy, state and message holders. Dismissing with "Agora não" clears
 * the same four offer holders but sends nothing.
 */
package br.com.brimero.courier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.brimero.courier.ui.Fact
import br.com.brimero.courier.ui.LinkButton
import br.com.brimero.courier.ui.MainButton
import br.com.brimero.courier.ui.OfferGlance
import br.com.brimero.courier.ui.QuietButton
import br.com.brimero.courier.ui.SupportText
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The MutableState parameters are owned by the caller, so every write here, such as closing the
 * menu or clearing the popup, is seen by whichever composable also reads them. A null order means
 * the screen is a preview with no offer behind it, which disables both action buttons.
 */
@Composable
internal fun CourierScreenContent(
    fee: String,
    distanceText: String,
    destination: String,
    storeName: String,
    origin: String,
    summary: String,
    order: JSONObject?,
    pickupAddress: String,
    deliveryAddress: String,
    activity: MainActivity,
    mapMenuExpanded: MutableState<Boolean>,
    currentPosition: String,
    scope: CoroutineScope,
    message: MutableState<String>,
    online: Boolean,
    busy: MutableState<Boolean>,
    incomingPopupOrderId: MutableState<String?>,
    incomingPopupPreviewJson: MutableState<String?>,
    token: MutableState<String?>,
    termsRequired: MutableState<Boolean>,
    state: MutableState<JSONObject?>,
    selectedSection: MutableState<String>,
    goodMessage: MutableState<String>
) {
    // Scrolling keeps the buttons reachable when the summary or the addresses wrap onto many
    // lines.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Nova corrida", style = MaterialTheme.typography.headlineSmall)
        OfferGlance(fee, distanceText, destination)
        Text("Coleta em $storeName, $origin", style = MaterialTheme.typography.titleMedium)
        // A blank summary adds no empty text row.
        if (summary.isNotBlank()) Text(summary, style = MaterialTheme.typography.bodyMedium)
        if (order == null) SupportText("Esta demonstração não está vinculada a uma corrida ativa.")
        Fact(Icons.Filled.Storefront, "1. Sua posição até a coleta", pickupAddress)
        Fact(Icons.Filled.LocationOn, "2. Da coleta até a entrega", deliveryAddress)
        // The Box anchors the DropdownMenu to the route button, so the menu opens over the button
        // rather than at the column's edge.
        Box(Modifier.fillMaxWidth()) {
            QuietButton(
                onClick = { mapMenuExpanded.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = pickupAddress.isNotBlank() && deliveryAddress.isNotBlank()
            ) { Text("Abrir rota") }
            DropdownMenu(
                expanded = mapMenuExpanded.value,
                onDismissRequest = { mapMenuExpanded.value = false }
            ) {
                // Each menu item closes the menu before calling the activity, so the menu is
                // already marked hidden when the map app takes over.
                DropdownMenuItem(
                    text = { Text("Sua posição até a coleta") },
                    onClick = {
                        mapMenuExpanded.value = false
                        activity.openTwoStopRoute(currentPosition, pickupAddress, "Abrir rota")
                    }
                )
                DropdownMenuItem(
                    text = { Text("Da coleta até a entrega") },
                    onClick = {
                        mapMenuExpanded.value = false
                        activity.openTwoStopRoute(pickupAddress, deliveryAddress, "Abrir rota")
                    }
                )
                // This item passes all three points in one call, whereas the two items above each
                // pass a single two-stop leg.
                DropdownMenuItem(
                    text = { Text("Escolher trechos no Maps") },
                    onClick = {
                        mapMenuExpanded.value = false
                        activity.openChooseRouteInMaps(currentPosition, pickupAddress, deliveryAddress, "Escolher rota")
                    }
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The !! on order relies on the button's enabled flag, which is true only when order
            // is non-null, the screen is not busy and the courier is online. The offer is cleared
            // from the local states and from the activity before the request is sent. For example,
            // order {"id":"42"} sends {"type":"accept","orderId":"42"} with the success text
            // "Corrida aceita."
            MainButton({
                val orderId = order!!.optString("id")
                incomingPopupOrderId.value = null
                incomingPopupPreviewJson.value = null
                activity.pendingOrderId = null
                activity.pendingOfferPreviewJson = null
                courierAction(
                    scope,
                    token,
                    busy,
                    activity,
                    termsRequired,
                    state,
                    selectedSection,
                    message,
                    goodMessage,
                    JSONObject().put("type", "accept").put("orderId", orderId),
                    "Corrida aceita."
                )
            }, Modifier.weight(1f).heightIn(min = 52.dp), enabled = !busy.value && online && order != null) { Text("Aceitar", maxLines = 1, softWrap = false) }
            // Decline differs from accept only in its action type and success text, and in its
            // enabled flag, which omits online, so an offer can be refused while offline.
            QuietButton({
                val orderId = order!!.optString("id")
                incomingPopupOrderId.value = null
                incomingPopupPreviewJson.value = null
                activity.pendingOrderId = null
                activity.pendingOfferPreviewJson = null
                courierAction(
                    scope,
                    token,
                    busy,
                    activity,
                    termsRequired,
                    state,
                    selectedSection,
                    message,
                    goodMessage,
                    JSONObject().put("type", "decline").put("orderId", orderId),
                    "Corrida recusada."
                )
            }, Modifier.weight(1f).heightIn(min = 52.dp), enabled = !busy.value && order != null) { Text("Recusar", maxLines = 1, softWrap = false) }
        }
        // "Agora não" only hides the offer locally by clearing the same four holders; no action
        // reaches courierAction, so the offer is neither accepted nor declined.
        LinkButton({
            incomingPopupOrderId.value = null
            incomingPopupPreviewJson.value = null
            activity.pendingOrderId = null
            activity.pendingOfferPreviewJson = null
        }, Modifier.align(Alignment.CenterHorizontally)) { Text("Agora não") }
    }
}
