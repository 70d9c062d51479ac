/*
 * Renders the confirming link button of the availability dialog. On click it closes the dialog and
 * compares the selected online choice with the courier JSON's "online" field. When they differ, it
 * calls MainActivity.setOnlineStatus with the choice. When both say online but the location is
 * stale, it calls MainActivity.reactivateRealtimeLocation instead.
 */
package br.com.brimero.courier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import br.com.brimero.courier.ui.LinkButton
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CourierScreenOnlineLinkButton(
    private val courier: JSONObject,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val locationFresh: Boolean,
    private val busy: MutableState<Boolean>,
    private val showAvailabilityDialog: MutableState<Boolean>,
    private val selectedOnlineStatus: MutableState<Boolean>,
    private val token: MutableState<String?>,
    private val termsRequired: MutableState<Boolean>,
    private val courierState: MutableState<JSONObject?>,
    private val selectedSection: MutableState<String>,
    private val message: MutableState<String>,
    private val goodMessage: MutableState<String>,
    private val refreshingLocation: MutableState<Boolean>,
    private val locationFeedback: MutableState<String>,
    private val label: @Composable () -> Unit
) {
    @Composable
    operator fun invoke() {
        val enabled = !busy.value
        // The lambda is rebuilt only when courier, activity, scope or locationFresh change. The
        // MutableState holders are read when the button is clicked, so their current values are
        // used without being keys.
        val onClick = remember(courier, activity, scope, locationFresh) {
            {
                // The dialog is closed before any branch runs, so it also closes when neither call
                // follows.
                showAvailabilityDialog.value = false
                // Change the status only when the choice differs from the server's;
                // otherwise, when staying online with a stale position, re-enable location.
                if (selectedOnlineStatus.value != (courier.optInt("online", 0) == 1)) {
                    MainActivity.setOnlineStatus(
                        activity,
                        scope,
                        token,
                        busy,
                        termsRequired,
                        courierState,
                        selectedSection,
                        message,
                        goodMessage,
                        selectedOnlineStatus.value
                    )
                } else if (selectedOnlineStatus.value && !locationFresh) {
                    MainActivity.reactivateRealtimeLocation(
                        activity,
                        token,
                        refreshingLocation,
                        locationFeedback,
                        scope,
                        courierState,
                        message,
                        goodMessage,
                        termsRequired
                    )
                }
            }
        }
        // busy is also handed to setOnlineStatus, and the button stays disabled for as long as
        // busy is true.
        LinkButton(onClick, enabled = enabled) { label() }
    }
}
