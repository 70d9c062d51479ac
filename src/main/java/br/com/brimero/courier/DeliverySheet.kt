/*
 * The body of one order card: the offer figures, pickup and delivery, the accept and decline
 * buttons of an offer, navigation to the stage's address, the next stage step (the delivery step
 * takes the proof photo first) and the issue report. HomeSection names the screen's sections.
 */
package br.com.brimero.courier

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import br.com.brimero.courier.ui.Fact
import br.com.brimero.courier.ui.LinkButton
import br.com.brimero.courier.ui.MainButton
import br.com.brimero.courier.ui.OfferGlance
import br.com.brimero.courier.ui.QuietButton
import br.com.brimero.courier.ui.SupportText
import br.com.brimero.courier.ui.fieldColors
import br.com.brimero.courier.ui.shortRideId
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Turns one order's JSON into the card and turns each button press into a JSON payload. The local
 * send lambda passes that payload to courierAction together with the shared screen states. An
 * offer shows only accept and decline, then returns early, so navigation, the stage button and the
 * issue report appear only for rides already taken. The toPickup flag decides which address the
 * stage navigation menu opens. Before the camera is launched, the delivery step records the order
 * and the target file in proofOrderId and proofFilePath.
 */
typealias HomeSection = String

/**
 * Maps server status codes to the labels shown in the card title. A code missing from this map is
 * shown in the title as the raw code.
 */
private val stageNames = mapOf(
    "offered" to "Oferta", "accepted" to "Aceita", "at_pickup" to "Na loja", "picked_up" to "Coletada",
    "delivering" to "Em entrega", "delivered" to "Entregue", "issue" to "Com problema",
)

/**
 * fee_cents is an integer amount in cents, divided by 100.0 and formatted as pt-BR currency, so
 * 1250 shows roughly as R$ 12,50. optInt reads a missing key as 0, which shows a zero amount.
 */
internal fun feeText(order: JSONObject): String =
    NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(order.optInt("fee_cents") / 100.0)

/**
 * optDouble gives NaN when distance_km is absent or not numeric, and that case returns null.
 * Otherwise the value gets one decimal with a comma, so 3.46 becomes "3,5 km".
 */
internal fun distanceText(order: JSONObject): String? =
    order.optDouble("distance_km").takeIf { !it.isNaN() }?.let { String.format(Locale("pt", "BR"), "%.1f km", it) }

/** Opens a delivered ride's details by selecting it. */
internal class DeliveredRideDetails(
    private val ride: JSONObject,
    private val selectedDeliveredRide: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * Stores this same JSONObject reference in the shared selection, not a copy. Because the class
     * is itself a () -> Unit, it can be passed wherever a click handler is expected.
     */
    override fun invoke() {
        selectedDeliveredRide.value = ride
    }
}

/**
 * id is sent as orderId in every payload and is compared with issueOrder's id. next pairs the
 * target status (first) with the button label (second). When next is null, no stage button is
 * drawn.
 */
@Composable
internal fun DeliverySheet(
    status: String,
    order: JSONObject,
    store: JSONObject?,
    offering: Boolean,
    activity: MainActivity,
    next: Pair<String, String>?,
    proofOrderId: MutableState<String?>,
    id: String,
    proofFilePath: MutableState<String?>,
    takeProofPhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    scope: CoroutineScope,
    issueFrom: String,
    online: Boolean,
    busy: MutableState<Boolean>,
    token: MutableState<String?>,
    termsRequired: MutableState<Boolean>,
    state: MutableState<JSONObject?>,
    selectedSection: MutableState<HomeSection>,
    message: MutableState<String>,
    goodMessage: MutableState<String>,
    currentPosition: String?,
    issueOrder: MutableState<JSONObject?>,
    issueText: MutableState<String>,
) {
    // Bundles the shared states in one place so each button only supplies its payload and its
    // success text.
    val send = { payload: JSONObject, success: String ->
        courierAction(scope, token, busy, activity, termsRequired, state, selectedSection, message, goodMessage, payload, success)
    }
    // Falls back to the store record's address when the order's pickup_address is blank or
    // missing. With no store either, the address is an empty string.
    val pickupAddress = order.optString("pickup_address").ifBlank { store?.optString("address").orEmpty() }
    val deliveryAddress = order.optString("delivery_address")
    // A ride in issue has no stage of its own, so the stage the issue was raised from decides. An
    // issue raised at at_pickup still navigates to the store, while one raised during delivering
    // navigates to the customer.
    val toPickup = (if (status == "issue") issueFrom else status) in listOf("offered", "accepted", "at_pickup")
    Text("${shortRideId(id)} · ${stageNames[status] ?: status}", style = MaterialTheme.typography.titleMedium)
    OfferGlance(feeText(order), distanceText(order), order.optString("neighborhood"))
    // Prefers the store record's name and uses the order's store_name only when store is null. A
    // store record without a name leaves the label ending in an empty name.
    Fact(Icons.Filled.Storefront, "Coleta: " + (store?.optString("name") ?: order.optString("store_name")), pickupAddress)
    Fact(Icons.Filled.LocationOn, "Entrega", deliveryAddress)
    if (order.optString("summary").isNotBlank()) SupportText(order.optString("summary"))
    if (offering) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Accepting needs the courier to be both idle and online, while declining only needs
            // idle. An offline courier can therefore still refuse an offer.
            MainButton({ send(JSONObject().put("type", "accept").put("orderId", id), "Corrida aceita.") }, enabled = !busy.value && online) {
                Text("Aceitar")
            }
            QuietButton({ send(JSONObject().put("type", "decline").put("orderId", id), "Corrida recusada.") }, enabled = !busy.value) {
                Text("Recusar")
            }
        }
        // Offers end here, so none of the remembered menu states below are created for them.
        return
    }
    // Both menus start closed, and remember keeps their open state across recompositions of this
    // card.
    val stageMapMenuExpanded = remember { mutableStateOf(false) }
    val routeMenuExpanded = remember { mutableStateOf(false) }
    Box {
        QuietButton({ stageMapMenuExpanded.value = true }, Modifier.fillMaxWidth()) { NavigateRowContent(toPickup)(this) }
        DropdownMenu(stageMapMenuExpanded.value, DismissStageMapMenu(stageMapMenuExpanded)) {
            // The target follows toPickup: the store's address before pickup, the customer's
            // address afterwards.
            StageMapMenuContent(stageMapMenuExpanded, activity, if (toPickup) pickupAddress else deliveryAddress, currentPosition, scope, message)(this)
        }
    }
    Box {
        LinkButton({ routeMenuExpanded.value = true }) { Text("Rota completa") }
        DropdownMenu(routeMenuExpanded.value, { routeMenuExpanded.value = false }) {
            // Unlike the stage menu, this menu always receives both addresses and the current
            // position, whatever the stage.
            MapMenuContent(routeMenuExpanded, activity, currentPosition, pickupAddress, deliveryAddress, scope, message)
        }
    }
    if (next != null) {
        MainButton({
            // Only the delivered step needs a photo, and only while the order reports none. A
            // missing has_proof_photo reads as false, so the camera opens. Once the flag is true,
            // the same button sends the status directly.
            if (next.first == "delivered" && !order.optBoolean("has_proof_photo")) {
                // Before the delivery is confirmed, a proof photo is taken into the FileProvider's folder.
                val file = File(activity.cacheDir, "proof/$id.jpg").apply { parentFile?.mkdirs() }
                // Order and path are written to shared state before the launch, so both are
                // already set when the camera returns. The file name is the order id, so retaking
                // for the same order reuses proof/<id>.jpg.
                proofOrderId.value = id
                proofFilePath.value = file.path
                // getUriForFile throws if no FileProvider is registered under this authority or if
                // the path is outside its configured folders.
                takeProofPhoto.launch(FileProvider.getUriForFile(activity, "br.com.brimero.courier.fileprovider", file))
            } else {
                // Every other step sends the target status taken from next.first.
                send(JSONObject().put("type", "status").put("orderId", id).put("status", next.first), "Etapa atualizada.")
            }
        }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text(next.second) }
    }
    // The form shows only for the order whose id matches issueOrder's id. A null issueOrder yields
    // null, which never equals id.
    if (issueOrder.value?.optString("id") == id) {
        // Every edit is cut to 500 characters, so pasting longer text keeps only the first 500.
        OutlinedTextField(issueText.value, { issueText.value = it.take(500) }, Modifier.fillMaxWidth(),
            label = { Text("Descreva o problema") }, colors = fieldColors())
        MainButton({
            // Clearing issueOrder closes the form before the request starts. The send button is
            // disabled while the text is blank, and the description goes out trimmed.
            issueOrder.value = null
            send(JSONObject().put("type", "issue").put("orderId", id).put("description", issueText.value.trim()), "Problema relatado.")
        }, enabled = !busy.value && issueText.value.isNotBlank()) { Text("Enviar problema") }
    } else if (status != "issue") {
        LinkButton(SelectIssueOrder(order, issueOrder, issueText)) { Text("Relatar problema") }
    }
}
