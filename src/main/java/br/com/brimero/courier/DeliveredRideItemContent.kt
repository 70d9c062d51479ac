/*
 * Draws one delivered ride as a clickable row followed by a divider. The row shows the store and
 * neighborhood, a short delivery time, and the fee in Brazilian reais. A tap runs a
 * DeliveredRideDetails handler built from the ride and the shared selectedDeliveredRide state.
 */
package br.com.brimero.courier

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.brimero.courier.ui.SupportText
import br.com.brimero.courier.ui.shortTime
import br.com.brimero.courier.ui.theme.BrimeroColors
import br.com.brimero.courier.ui.theme.FigureStyle
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

internal class DeliveredRideItemContent(
    private val items: List<JSONObject>,
    private val selectedDeliveredRide: MutableState<JSONObject?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val ride = items[index]
        // Keyed on ride, so a new handler is built only when a different ride object lands at this
        // index. Otherwise recompositions reuse the same one.
        val onClick = remember(ride) { DeliveredRideDetails(ride, selectedDeliveredRide) }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = "Ver detalhes", onClick = onClick)
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the text column take the remaining width, which keeps the fee and
            // chevron pinned to the end.
            Column(Modifier.weight(1f)) {
                Text(
                    "${ride.optString("store_name", "Estabelecimento")} → ${ride.optString("neighborhood", "Entrega")}",
                    style = MaterialTheme.typography.titleMedium
                )
                // A missing delivered_at is passed to shortTime as an empty string.
                SupportText(shortTime(ride.optString("delivered_at")))
            }
            // fee_cents holds whole cents, and dividing by 100.0 gives reais. For example, 1250
            // becomes 12.5 and is shown as R$ 12,50. A missing fee reads as 0.
            Text(NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(ride.optInt("fee_cents") / 100.0), style = FigureStyle)
            Icon(Icons.Filled.ChevronRight, null, tint = BrimeroColors.Muted)
        }
        HorizontalDivider(color = BrimeroColors.Rule)
    }
}
