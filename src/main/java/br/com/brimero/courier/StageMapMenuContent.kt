/*
 * Builds the dropdown entries that open the stage's navigation address in Google Maps, Waze or
 * OpenStreetMap through the activity. Each entry first collapses the menu through the shared
 * expanded flag. It then calls the activity, and on any throwable it writes an error text into the
 * shared message state. Google Maps and Waze are opened directly in the click handler.
 * OpenStreetMap is opened inside the given coroutine scope.
 */
package br.com.brimero.courier

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StageMapMenuContent(
    private val stageMapMenuExpanded: MutableState<Boolean>,
    private val activity: MainActivity,
    private val navigationAddress: String?,
    private val currentPosition: String?,
    private val scope: CoroutineScope,
    private val message: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        menuScope: ColumnScope,
    ) {
        DropdownMenuItem(
            text = { Text("Google Maps") },
            onClick = {
                stageMapMenuExpanded.value = false
                try {
                    // A null navigationAddress throws here, and the catch turns that into the
                    // Google Maps error text.
                    activity.openNavigation(navigationAddress!!)
                } catch (exception: Throwable) {
                    message.value = "Não foi possível abrir o Google Maps."
                }
            }
        )
        DropdownMenuItem(
            text = { Text("Waze") },
            onClick = {
                stageMapMenuExpanded.value = false
                try {
                    activity.openWazeNavigation(navigationAddress!!)
                } catch (exception: Throwable) {
                    message.value = "Não foi possível abrir o Waze."
                }
            }
        )
        // The OpenStreetMap route starts from the courier's position, so it needs one to be known.
        DropdownMenuItem(
            text = { Text("OpenStreetMap") },
            onClick = {
                stageMapMenuExpanded.value = false
                scope.launch {
                    // The try sits inside the launched coroutine, so failures from the suspended
                    // call land in this catch and not in the scope's handler.
                    try {
                        activity.openOpenStreetMapRoute(
                            currentPosition!!,
                            navigationAddress!!
                        )
                    } catch (exception: Throwable) {
                        // Shows the exception's own message when it has one, and the fixed
                        // fallback text only when that message is null.
                        message.value =
                            exception.message ?: "Não foi possível abrir o OpenStreetMap."
                    }
                }
            },
            enabled = currentPosition != null
        )
    }
}
