/*
 * Draws the availability choices inside the dialog. An error-colored warning comes first when the
 * courier JSON marks the courier online but the location is not fresh. Two radio rows for online
 * and offline follow, bound to the shared selectedOnlineStatus state. Tapping a row only writes
 * its Boolean into that state; nothing is sent from here.
 */
package br.com.brimero.courier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import br.com.brimero.courier.ui.theme.BrimeroColors
import org.json.JSONObject

internal class CourierScreenOnlineStatusOptions(
    private val courier: JSONObject,
    private val locationFresh: Boolean,
    private val selectedOnlineStatus: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column {
            // Only an exact "online" value of 1 counts as online; a missing key gives 0, so no
            // warning is shown.
            if ((courier.optInt("online", 0) == 1) && !locationFresh) {
                Text(
                    "Sua posição não está atualizada; por segurança, nenhuma corrida será oferecida. Ative a localização do aparelho e atualize o GPS.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(8.dp))
            }
            // Each pair holds the value a row writes and its label, with the online row first.
            for ((value, label) in listOf(true to "Online: receber corridas", false to "Offline: sem corridas")) {
                // Keyed on value, each row keeps its own click lambda across recompositions, and
                // the fixed loop order keeps the remember calls aligned.
                val onClick = remember(value) { { selectedOnlineStatus.value = value } }
                // The selectable modifier makes the whole row, at least 52dp tall, the tap target
                // with radio-button semantics. Selection is derived by comparing the shared state
                // to the row's value, so exactly one row is selected.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .selectable(
                            selected = (selectedOnlineStatus.value == value),
                            role = Role.RadioButton,
                            onClick = onClick
                        ),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With onClick null the radio is only visual, and taps reach the row's
                    // selectable handler instead.
                    RadioButton(
                        selected = (selectedOnlineStatus.value == value),
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = BrimeroColors.Accent2)
                    )
                    Text(
                        label,
                        color = BrimeroColors.Ink,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
    }
}
