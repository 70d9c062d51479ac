/*
 * Wraps the order popup in a card-like Surface and forwards every argument to CourierScreenContent
 * unchanged. The mutable states are passed through as the same objects, not copies. So whatever
 * the popup writes, such as the busy flag, the message, the token or the selected section, is seen
 * by the caller that owns those states. The only things this layer adds are the popup's width cap,
 * shape, colour and shadow.
 */
package br.com.brimero.courier

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.brimero.courier.ui.theme.BrimeroColors
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun SurfaceContent(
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
    coroutineScope: CoroutineScope,
    message: MutableState<String>,
    online: Boolean,
    busy: MutableState<Boolean>,
    incomingPopupOrderId: MutableState<String?>,
    incomingPopupPreviewJson: MutableState<String?>,
    token: MutableState<String?>,
    termsRequired: MutableState<Boolean>,
    state: MutableState<JSONObject?>,
    selectedSection: MutableState<String>,
    goodMessage: MutableState<String>,
) {
    // Width is capped at 360dp but not fixed, so the popup can shrink on narrow screens.
    Surface(
        modifier = Modifier.widthIn(max = 360.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = BrimeroColors.Surface,
        shadowElevation = 16.dp,
    ) {
        // Arguments are passed by position. Their order must match CourierScreenContent's parameter
        // list exactly. Many neighbouring parameters share a type, such as String? or
        // MutableState<String?>, so swapping two of them would still compile but would pass the
        // wrong values.
        CourierScreenContent(
            fee,
            distanceText,
            destination,
            storeName,
            origin,
            summary,
            order,
            pickupAddress,
            deliveryAddress,
            activity,
            mapMenuExpanded,
            currentPosition,
            coroutineScope,
            message,
            online,
            busy,
            incomingPopupOrderId,
            incomingPopupPreviewJson,
            token,
            termsRequired,
            state,
            selectedSection,
            goodMessage
        )
    }
}
