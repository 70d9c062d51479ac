/*
 * Draws the label of a navigation button as one row: an 18 dp navigation icon, an 8 dp gap, a text
 * naming the pickup or the delivery as the destination, and a drop-down arrow.
 */
package br.com.brimero.courier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NavigateRowContent(
    private val navigatingToPickup: Boolean,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Icon(
            imageVector = Icons.Filled.Navigation,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The flag is a val fixed at construction, so a new instance is needed for the text to
        // switch between pickup and delivery.
        Text(
            text = if (navigatingToPickup) "Navegar até a coleta" else "Navegar até a entrega"
        )
        // Both icons pass a null content description, so accessibility services read only the
        // text.
        Icon(Icons.Filled.ArrowDropDown, null)
    }
}
