/*
 * Renders a link button that only sets the shared dialog flag to false, closing the dialog without
 * calling any status or location update.
 */
package br.com.brimero.courier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import br.com.brimero.courier.ui.LinkButton

internal class CourierScreenAvailabilityLinkButton(
    private val showAvailabilityDialog: MutableState<Boolean>,
    private val label: @Composable () -> Unit
) {
    @Composable
    operator fun invoke() {
        val onClick =
            remember { { showAvailabilityDialog.value = false } }
        LinkButton(onClick) { label() }
    }
}
