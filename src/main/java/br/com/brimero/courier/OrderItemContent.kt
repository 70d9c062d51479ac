/*
 * Draws one order from a JSON list as a card in a lazy list. It finds the order's store by
 * matching its store_id against each store's id and works out the next status and button label. It
 * then passes these, with all the caller's shared MutableState values, unchanged to DeliverySheet.
 * The class keeps no state of its own.
 */
package br.com.brimero.courier

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import br.com.brimero.courier.ui.SectionCard
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal class OrderItemContent(
    private val items: List<JSONObject>,
    private val stores: JSONArray?,
    private val notificationOrderId: MutableState<String?>,
    private val activity: MainActivity,
    private val proofOrderId: MutableState<String?>,
    private val proofFilePath: MutableState<String?>,
    private val takeProofPhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val scope: CoroutineScope,
    private val online: Boolean,
    private val busy: MutableState<Boolean>,
    private val token: MutableState<String?>,
    private val termsRequired: MutableState<Boolean>,
    private val state: MutableState<JSONObject?>,
    private val selectedSection: MutableState<HomeSection>,
    private val message: MutableState<String>,
    private val goodMessage: MutableState<String>,
    private val currentPosition: String?,
    private val issueOrder: MutableState<JSONObject?>,
    private val issueText: MutableState<String>
) {
    // Renders one order card; the card is highlighted when it matches the order opened from a notification.
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or items[index] throws.
        val item = items[index]
        // optString gives an empty string when the key is absent, so an order without an id still
        // renders.
        val id = item.optString("id")
        val status = item.optString("status")
        // Only the exact status "offered" counts as an offer.
        val offering = status == "offered"
        // This is null when stores is null, which gives an empty range, or when no store's id
        // equals the order's store_id. If several stores match, the first one wins.
        val store = (0 until (stores?.length() ?: 0))
            .mapNotNull { stores?.optJSONObject(it) }
            .firstOrNull { it.optString("id") == item.optString("store_id") }
        // This is empty when absent, so the issue branch below cannot match and an "issue" order
        // falls to the when, which gives null.
        val issueFrom = item.optString("issue_from_status")
        // Next status and button label; an order with an issue resumes from the status it was in.
        val next = if (
            status == "issue" &&
            issueFrom in listOf("accepted", "at_pickup", "picked_up", "delivering")
        ) {
            // For example, status "issue" with issueFrom "picked_up" gives next = "picked_up" to
            // "Retomar corrida", so the order returns to picked_up instead of advancing.
            issueFrom to "Retomar corrida"
        } else when (status) {
            "accepted" -> "at_pickup" to "Cheguei à loja"
            "at_pickup" -> "picked_up" to "Confirmei a coleta"
            "picked_up" -> "delivering" to "Saí para entrega"
            "delivering" -> "delivered" to "Confirmar entrega"
            else -> null
        }
        // The card is highlighted only when the ids are exactly equal. A null notificationOrderId
        // never matches.
        SectionCard(
            highlighted = id == notificationOrderId.value,
        ) {
            DeliverySheet(
                status = status,
                order = item,
                store = store,
                offering = offering,
                activity = activity,
                next = next,
                proofOrderId = proofOrderId,
                id = id,
                proofFilePath = proofFilePath,
                takeProofPhoto = takeProofPhoto,
                scope = scope,
                issueFrom = issueFrom,
                online = online,
                busy = busy,
                token = token,
                termsRequired = termsRequired,
                state = state,
                selectedSection = selectedSection,
                message = message,
                goodMessage = goodMessage,
                currentPosition = currentPosition,
                issueOrder = issueOrder,
                issueText = issueText,
            )
        }
    }
}
