/*
 * Builds the courier's side drawer: a branded header with the courier's name, section links, a
 * location button and a sign-out button. The class takes read-only snapshots (courier JSON,
 * location freshness, position, coordinates) plus shared MutableState handles, which it reads for
 * display and writes from click handlers. Section links and the location button appear only when a
 * token exists and terms acceptance is not pending. Each link updates the selected section and
 * closes the drawer through a coroutine on the supplied scope. The location button's label and
 * action are chosen from the same ordered checks: online flag, refresh in progress, freshness,
 * then known position.
 */
package br.com.brimero.courier

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.brimero.courier.ui.BrandLockup
import br.com.brimero.courier.ui.QuietButton
import br.com.brimero.courier.ui.theme.BrimeroColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * Writes to these MutableState fields from click handlers reach every composable that reads the
 * same state objects, since those state objects are passed in rather than created here.
 */
internal class CourierDrawerSheetContent(
  private val scope: CoroutineScope,
  private val drawerState: DrawerState,
  private val courier: JSONObject?,
  private val locationFresh: Boolean,
  private val currentPosition: String?,
  private val coordinates: List<Double>?,
  private val activity: MainActivity,
  private val token: MutableState<String?>,
  private val termsRequired: MutableState<Boolean>,
  private val selectedSection: MutableState<String>,
  private val isAtHome: MutableState<Boolean>,
  private val refreshingLocation: MutableState<Boolean>,
  private val locationFeedback: MutableState<String>,
  private val approximateArea: MutableState<String?>,
  private val busy: MutableState<Boolean>,
  private val selectedOnlineStatus: MutableState<Boolean>,
  private val showAvailabilityDialog: MutableState<Boolean>,
  private val state: MutableState<JSONObject?>,
  private val message: MutableState<String>,
  private val goodMessage: MutableState<String>,
) {
  @Composable
  fun ColumnScope.Content() {
    // Padding for the navigation-bar insets keeps the bottom sign-out button clear of the system
    // navigation bar.
    Column(
      Modifier
        .fillMaxSize()
        .windowInsetsPadding(WindowInsets.navigationBars),
    ) {
      // The background is applied before the status-bar inset padding, so the board colour also
      // fills the area behind the status bar while the header content sits below it.
      Column(
        Modifier
          .fillMaxWidth()
          .background(BrimeroColors.Board)
          .windowInsetsPadding(WindowInsets.statusBars)
          .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        BrandLockup()
        // Falls back to the generic label when courier is null, has no name (optString then yields
        // an empty string) or has a blank name.
        Text(
          courier?.optString("name")?.takeIf { it.isNotBlank() } ?: "Área do entregador",
          color = BrimeroColors.BoardMuted,
          style = MaterialTheme.typography.bodyMedium,
        )
      }
      Spacer(Modifier.height(8.dp))
      // Without a token, or while terms still need accepting, only the header and the sign-out
      // button are shown.
      if (token.value != null && !termsRequired.value) {
        // Each link clears isAtHome before setting its section key, and the highlight comes from
        // comparing selectedSection against that same string key. Closing the drawer is a suspend
        // call, so it is launched on the scope.
        NavigationDrawerItem(
          label = { Text("Minhas corridas") },
          selected = selectedSection.value == "rides",
          onClick = {
            isAtHome.value = false
            selectedSection.value = "rides"
            scope.launch { drawerState.close() }
          },
          modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
          icon = { Icon(Icons.Filled.Place, contentDescription = null) },
        )
        NavigationDrawerItem(
          label = { Text("Empresas parceiras") },
          selected = selectedSection.value == "groups",
          onClick = {
            isAtHome.value = false
            selectedSection.value = "groups"
            scope.launch { drawerState.close() }
          },
          modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
          icon = { Icon(Icons.Filled.Person, contentDescription = null) },
        )
        NavigationDrawerItem(
          label = { Text("Notificações de corridas") },
          selected = selectedSection.value == "notifications",
          onClick = {
            isAtHome.value = false
            selectedSection.value = "notifications"
            scope.launch { drawerState.close() }
          },
          modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
          icon = { Icon(Icons.Filled.Notifications, contentDescription = null) },
        )
        NavigationDrawerItem(
          label = { Text("Financeiro") },
          selected = selectedSection.value == "finance",
          onClick = {
            isAtHome.value = false
            selectedSection.value = "finance"
            scope.launch { drawerState.close() }
          },
          modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
          icon = { Icon(Icons.Filled.ShoppingCart, contentDescription = null) },
        )
        NavigationDrawerItem(
          label = { Text("Configurações") },
          selected = selectedSection.value == "settings",
          onClick = {
            isAtHome.value = false
            selectedSection.value = "settings"
            scope.launch { drawerState.close() }
          },
          modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
          icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
        )
        // The weighted spacer takes the leftover height and pushes the location button and
        // sign-out to the bottom of the sheet.
        Spacer(Modifier.weight(1f))
        if (courier != null && token.value != null && !termsRequired.value) {
          // Location button text reflects availability and the current GPS state
          val label = when {
            // A missing "online" field defaults to 0, so anything other than exactly 1 counts as
            // offline and takes priority over every GPS state.
            courier.optInt("online", 0) != 1 -> "Fique online para atualizar"
            // While a refresh runs, any feedback text from the reactivation flow replaces the
            // default request message.
            refreshingLocation.value -> locationFeedback.value.ifBlank { "Solicitando posição GPS…" }
            // For a stale fix, the fallback text tells apart a courier with a last known position
            // (offer to reactivate) from one with none yet.
            !locationFresh -> locationFeedback.value.ifBlank {
              if (currentPosition != null) "Toque para reativar o GPS" else "Aguardando GPS"
            }
            // The approximate area is used unless it is null or the "unavailable" text. Otherwise,
            // raw coordinates are shown with five decimals in Locale.US, so a latitude of 1.234567
            // displays as "1.23457" with a dot separator.
            currentPosition != null -> approximateArea.value?.takeIf { it != "Área aproximada indisponível" }
              ?: "${coordinates?.getOrNull(0)?.let { String.format(Locale.US, "%.5f", it) }}, " +
                "${coordinates?.getOrNull(1)?.let { String.format(Locale.US, "%.5f", it) }}"
            else -> "Aguardando GPS"
          }
          // The button is disabled during a location refresh or while busy, so taps are ignored
          // until the running operation finishes.
          QuietButton(
            onClick = {
              when {
                // An offline courier is steered to the availability dialog with "online"
                // preselected, instead of any location action.
                courier.optInt("online", 0) != 1 -> {
                  selectedOnlineStatus.value = true
                  showAvailabilityDialog.value = true
                }
                // With a fresh fix and a position, the button opens that position. runCatching
                // swallows any exception from the open call. All remaining cases (stale fix or no
                // position) go to realtime-location reactivation.
                locationFresh && currentPosition != null -> runCatching {
                  activity.openCurrentLocation(currentPosition)
                }
                else -> reactivateRealtimeLocation(activity, token, refreshingLocation, locationFeedback, scope, state, message, goodMessage, termsRequired)
              }
            },
            modifier = Modifier
              .fillMaxWidth()
              .padding(horizontal = 16.dp, vertical = 8.dp),
            enabled = !refreshingLocation.value && !busy.value,
          ) { Text(label) }
        }
      }
      HorizontalDivider()
      // Sign-out appears even without a token. The drawer close is only launched, so signOut
      // runs at once without waiting for the close animation to finish.
      QuietButton(
        onClick = {
          scope.launch { drawerState.close() }
          signOut(activity, scope, token, state, selectedSection)
        },
        modifier = Modifier
          .fillMaxWidth()
          .padding(16.dp),
        enabled = !busy.value,
      ) { Text("Sair") }
    }
  }
}
