/*
 * The courier's one screen. CourierScreen owns every shared state (session token, loaded data,
 * terms gate, section, messages, busy flag, popup and map menus) and draws the sign-in screen
 * without a token, else the drawer, the selected section, the availability dialog, the offer
 * popup and the delivered ride's details. The helpers below are the forms in which the parts
 * call the suspend actions: each launches it on the screen's scope.
 */
package br.com.brimero.courier

import android.content.Intent
import android.location.Geocoder
import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import br.com.brimero.courier.ui.AppBarIcons
import br.com.brimero.courier.ui.BrandLockup
import br.com.brimero.courier.ui.Fact
import br.com.brimero.courier.ui.LinkButton
import br.com.brimero.courier.ui.MainButton
import br.com.brimero.courier.ui.QuietButton
import br.com.brimero.courier.ui.SectionCard
import br.com.brimero.courier.ui.SupportText
import br.com.brimero.courier.ui.fieldColors
import br.com.brimero.courier.ui.shortTime
import br.com.brimero.courier.ui.theme.BrimeroColors
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal fun courierAction(
    scope: CoroutineScope, token: MutableState<String?>, busy: MutableState<Boolean>, activity: MainActivity,
    termsRequired: MutableState<Boolean>, state: MutableState<JSONObject?>, selectedSection: MutableState<String>,
    message: MutableState<String>, goodMessage: MutableState<String>, payload: JSONObject, success: String,
) {
    val current = token.value ?: return
    busy.value = true
    scope.launch {
        courierAction(current, payload, activity, success, termsRequired, token, state, selectedSection, message, goodMessage, scope, busy)
    }
}

internal fun action(
    scope: CoroutineScope, token: MutableState<String?>, busy: MutableState<Boolean>, activity: MainActivity,
    termsRequired: MutableState<Boolean>, appState: MutableState<JSONObject?>, selectedSection: MutableState<String>,
    message: MutableState<String>, goodMessage: MutableState<String>, request: JSONObject, successMessage: String,
) = courierAction(scope, token, busy, activity, termsRequired, appState, selectedSection, message, goodMessage, request, successMessage)

internal fun reactivateRealtimeLocation(
    activity: MainActivity, token: MutableState<String?>, refreshingLocation: MutableState<Boolean>,
    locationFeedback: MutableState<String>, scope: CoroutineScope, state: MutableState<JSONObject?>,
    message: MutableState<String>, goodMessage: MutableState<String>, termsRequired: MutableState<Boolean>,
) = MainActivity.reactivateRealtimeLocation(activity, token, refreshingLocation, locationFeedback, scope, state, message, goodMessage, termsRequired)

/** The drawer's sign-out: stops location reports, drops the push token, then runs signOut. */
internal fun signOut(
    activity: MainActivity, scope: CoroutineScope, token: MutableState<String?>,
    state: MutableState<JSONObject?>, selectedSection: MutableState<String>,
) {
    activity.stopService(Intent(activity, LocationService::class.java))
    token.value?.let { activity.unregisterPushToken(it) }
    scope.launch { signOut(token.value, activity, token, state, selectedSection) }
}

internal suspend fun disableOnlineForMissingGps(
    activity: MainActivity, scope: CoroutineScope, current: String, refreshingLocation: MutableState<Boolean>,
    locationFeedback: MutableState<String>, token: MutableState<String?>, state: MutableState<JSONObject?>,
    message: MutableState<String>, goodMessage: MutableState<String>, termsRequired: MutableState<Boolean>, result: String,
) {
    activity.stopService(Intent(activity, LocationService::class.java))
    courierReactivateOffline(result, current, refreshingLocation, locationFeedback, scope, token, state, message, goodMessage, termsRequired)
}

internal suspend fun sendFreshLocation(token: String, location: Location) = reportOnlineLocation(token, location)

internal suspend fun reportLocationFailure(token: String) = setOnlineOffResult(token)

/** Reloads the courier and applies it to the screen; a failure becomes the message. */
internal fun courierScreenRefresh(
    scope: CoroutineScope, token: MutableState<String?>, state: MutableState<JSONObject?>,
    message: MutableState<String>, goodMessage: MutableState<String>, termsRequired: MutableState<Boolean>,
) {
    val current = token.value ?: return
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { loadCourierData(current) } }
            .onSuccess {
                state.value = it
                termsRequired.value = it.optBoolean("terms_required")
            }
            .onFailure {
                message.value = it.message ?: "Não foi possível carregar seus dados."
                goodMessage.value = ""
            }
    }
}

internal fun refreshCourier(
    scope: CoroutineScope, token: MutableState<String?>, state: MutableState<JSONObject?>,
    message: MutableState<String>, goodMessage: MutableState<String>, termsRequired: MutableState<Boolean>,
) = courierScreenRefresh(scope, token, state, message, goodMessage, termsRequired)

internal fun groupDistanceLabel(
    locationFresh: Boolean, groupDistancesKm: MutableState<Map<String, Double>>, groupId: String, referenceAddress: String,
): String {
    val km = groupDistancesKm.value[groupId]
    return when {
        referenceAddress.isBlank() -> "Sem endereço de referência"
        km != null -> String.format(Locale("pt", "BR"), "A %.1f km de você", km) + if (locationFresh) "" else " (posição antiga)"
        !locationFresh -> "Distância indisponível sem GPS atualizado"
        else -> "Distância não calculada"
    }
}

private fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).mapNotNull { this?.optJSONObject(it) }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourierScreen(storedToken: String?) {
    val activity = LocalContext.current as MainActivity
    val scope = rememberCoroutineScope()
    val token = remember { mutableStateOf(storedToken) }
    val state = remember { mutableStateOf<JSONObject?>(null) }
    val termsRequired = remember { mutableStateOf(false) }
    val selectedSection = remember { mutableStateOf<HomeSection>("rides") }
    val message = remember { mutableStateOf("") }
    val goodMessage = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val isAtHome = remember { mutableStateOf(true) }
    val legalAccepted = remember { mutableStateOf(false) }
    val approvalPending = remember { mutableStateOf(false) }
    val incomingPopupOrderId = remember { mutableStateOf<String?>(null) }
    val incomingPopupPreviewJson = remember { mutableStateOf<String?>(null) }
    val notificationOrderId = remember { mutableStateOf<String?>(null) }
    val mapMenuExpanded = remember { mutableStateOf(false) }
    val showAvailabilityDialog = remember { mutableStateOf(false) }
    val selectedOnlineStatus = remember { mutableStateOf(false) }
    val refreshingLocation = remember { mutableStateOf(false) }
    val locationFeedback = remember { mutableStateOf("") }
    val approximateArea = remember { mutableStateOf<String?>(null) }
    val editGroupLocation = remember { mutableStateOf(false) }
    val manualGroupLocation = remember { mutableStateOf("") }
    val groupDistancesKm = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    val proofOrderId = remember { mutableStateOf<String?>(null) }
    val proofFilePath = remember { mutableStateOf<String?>(null) }
    val issueOrder = remember { mutableStateOf<JSONObject?>(null) }
    val issueText = remember { mutableStateOf("") }
    val rideFilter = remember { mutableStateOf("all") }
    val minRideFeeInput = remember { mutableStateOf("") }
    val maxRideDistanceInput = remember { mutableStateOf("") }
    val selectedDeliveredRide = remember { mutableStateOf<JSONObject?>(null) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val orderListState = rememberLazyListState()

    val data = state.value
    val courier = data?.optJSONObject("courier")
    val online = courier?.optInt("online", 0) == 1
    val coordinates = courier?.takeIf { !it.isNull("latitude") && !it.isNull("longitude") }
        ?.let { listOf(it.optDouble("latitude"), it.optDouble("longitude")) }
    val currentPosition = coordinates?.let { "${it[0]},${it[1]}" }
    val locationFresh = runCatching { Instant.parse(courier?.optString("location_updated_at")) }.getOrNull()
        ?.let { Duration.between(it, Instant.now()).toMinutes() < 10 } ?: false
    val orders = data?.optJSONArray("orders").objects()
    val stores = data?.optJSONArray("stores")

    LaunchedEffect(token.value) {
        CourierScreenTokenCheck(token, isAtHome)(this)
        val current = token.value ?: return@LaunchedEffect
        activity.registerPushToken(current)
        courierScreenRefresh(scope, token, state, message, goodMessage, termsRequired)
    }
    // An order opened from a push notification: its offer shows in the popup and its card is highlighted.
    LaunchedEffect(activity.pendingOrderId) {
        val orderId = activity.pendingOrderId ?: return@LaunchedEffect
        notificationOrderId.value = orderId
        activity.pendingOfferPreviewJson?.let {
            incomingPopupOrderId.value = orderId
            incomingPopupPreviewJson.value = it
        }
        selectedSection.value = "rides"
        clearRideFilter(notificationOrderId, rideFilter, minRideFeeInput, maxRideDistanceInput)
        courierScreenRefresh(scope, token, state, message, goodMessage, termsRequired)
    }
    LaunchedEffect(notificationOrderId.value, orders.size) {
        notificationHighlight(activity, orders.indexOfFirst { it.optString("id") == notificationOrderId.value }, orderListState, notificationOrderId)
    }
    LaunchedEffect(currentPosition) {
        if (coordinates == null) return@LaunchedEffect
        @Suppress("DEPRECATION")
        approximateArea.value = withContext(Dispatchers.IO) {
            runCatching { Geocoder(activity, Locale.getDefault()).getFromLocation(coordinates[0], coordinates[1], 1)?.firstOrNull() }
                .getOrNull()?.let { it.subLocality ?: it.locality }
        } ?: "Área aproximada indisponível"
    }
    // Distances are looked up again only when the position or a group's reference address changes.
    val groupReferences = data?.optJSONArray("public_groups").objects().map { it.optString("id") to it.optString("reference_address") } +
        data?.optJSONArray("invitations").objects().map { it.optString("group_id") to it.optString("group_reference_address") }
    LaunchedEffect(currentPosition, groupReferences) {
        val position = currentPosition ?: return@LaunchedEffect
        groupDistancesKm.value = groupReferences.filter { it.second.isNotBlank() }.mapNotNull { (id, address) ->
            runCatching { id to activity.distanceKmFromPosition(position, address) }.getOrNull()
        }.toMap()
    }
    val takeProofPhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = proofFilePath.value?.let(::File)
        val orderId = proofOrderId.value
        val current = token.value
        proofOrderId.value = null
        proofFilePath.value = null
        if (!saved || file == null || orderId == null || current == null) {
            file?.delete()
            message.value = "A foto não foi registrada."
            return@rememberLauncherForActivityResult
        }
        val location = activity.deviceLocation()
        busy.value = true
        scope.launch {
            finishProofPhoto(file, orderId, location?.latitude ?: Double.NaN, location?.longitude ?: Double.NaN, current,
                message, scope, token, state, goodMessage, termsRequired, busy)
        }
    }

    val messageText: @Composable () -> Unit = {
        if (message.value.isNotBlank()) {
            Text(message.value, color = if (message.value == goodMessage.value) BrimeroColors.Success else BrimeroColors.Error,
                style = MaterialTheme.typography.bodyMedium)
        }
    }

    if (token.value == null) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.fillMaxWidth().background(BrimeroColors.Board, MaterialTheme.shapes.large).padding(16.dp)) { BrandLockup() }
            Text("Entre para receber corridas", style = MaterialTheme.typography.headlineSmall)
            SectionCard {
                TermsSectionContent(activity)(this)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(legalAccepted.value, { legalAccepted.value = it })
                    Text("Li e aceito os termos de uso e a política de privacidade")
                }
            }
            MainButton({
                busy.value = true
                scope.launch { googleSignIn(activity, legalAccepted, message, approvalPending, token, busy) }
            }, Modifier.fillMaxWidth(), enabled = !busy.value) { MainButtonLabel(approvalPending) }
            messageText()
        }
        return
    }

    val drawer = CourierDrawerSheetContent(
        scope, drawerState, courier, locationFresh, currentPosition, coordinates, activity, token, termsRequired, selectedSection,
        isAtHome, refreshingLocation, locationFeedback, approximateArea, busy, selectedOnlineStatus, showAvailabilityDialog,
        state, message, goodMessage,
    )
    val send = { payload: JSONObject, success: String ->
        courierAction(scope, token, busy, activity, termsRequired, state, selectedSection, message, goodMessage, payload, success)
    }
    ModalNavigationDrawer(drawerContent = { ModalDrawerSheet { with(drawer) { Content() } } }, drawerState = drawerState) {
        Scaffold(topBar = {
            TopAppBar(
                title = { Text(if (termsRequired.value) "Termos" else sectionTitles[selectedSection.value] ?: "Entregas") },
                navigationIcon = { IconButton({ scope.launch { drawerState.open() } }) { AppBarIcons.menu() } },
                actions = {
                    if (courier != null && !termsRequired.value) {
                        LinkButton({
                            selectedOnlineStatus.value = online
                            showAvailabilityDialog.value = true
                        }) { Text(if (online) "Online" else "Offline", color = BrimeroColors.OnBoard) }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BrimeroColors.Board, titleContentColor = BrimeroColors.OnBoard),
            )
        }) { padding ->
            Column(Modifier.padding(padding).fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                messageText()
                when {
                    termsRequired.value -> SectionCard {
                        TermsSectionContent(activity)(this)
                        MainButton({ send(JSONObject().put("type", "accept_terms"), "Termos aceitos.") }, enabled = !busy.value) {
                            Text("Aceitar os termos")
                        }
                    }
                    data == null || courier == null -> SupportText("Carregando seus dados…")
                    selectedSection.value == "groups" -> LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        val invitations = data.optJSONArray("invitations").objects().sortedWith(GroupDistanceComparator(groupDistancesKm))
                        val publicGroups = data.optJSONArray("public_groups").objects().sortedWith(IdDistanceComparator(groupDistancesKm))
                        item { InvitationsItem(invitations, scope, activity, busy, token, termsRequired, state, selectedSection, message, goodMessage)(this) }
                        item {
                            PublicGroupsItem(data.optString("group_join_mode"), publicGroups, scope, activity, locationFresh, groupDistancesKm,
                                busy, token, termsRequired, state, selectedSection, message, goodMessage)(this)
                        }
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text("Seus grupos", style = MaterialTheme.typography.titleLarge)
                                data.optJSONArray("groups").objects().forEach { SupportText("${it.optString("name")} · ${it.optString("city")}") }
                            }
                        }
                    }
                    selectedSection.value == "notifications" -> {
                        val notes = data.optJSONArray("notifications").objects()
                        if (notes.isEmpty()) SupportText("Nenhuma notificação.")
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(notes.size, key = ItemKeyAt({ it.optString("id") }, notes), contentType = ItemKeyLambda({ "notification" }, notes)) {
                                val note = notes[it]
                                Column(Modifier.fillMaxWidth().clickable { activity.setPendingOrderId(note.optString("order_id").ifBlank { null }) }) {
                                    Text(note.optString("title"), style = MaterialTheme.typography.titleMedium)
                                    Text(note.optString("body"))
                                    SupportText(shortTime(note.optString("created_at")))
                                }
                            }
                        }
                    }
                    selectedSection.value == "finance" -> {
                        val delivered = data.optJSONArray("delivered").objects()
                        Text("Total entregue: " + feeText(JSONObject().put("fee_cents", delivered.sumOf { it.optInt("fee_cents") })),
                            style = MaterialTheme.typography.titleLarge)
                        LazyColumn {
                            items(delivered.size, key = ItemKeyAt({ it.optString("id") }, delivered), contentType = ContentTypeLambda(DefaultItemKey, delivered)) {
                                with(DeliveredRideItemContent(delivered, selectedDeliveredRide)) { invoke(it) }
                            }
                        }
                    }
                    selectedSection.value == "settings" -> Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        SectionCard {
                            LocationSectionContent(activity, courier, scope, editGroupLocation, manualGroupLocation, busy, token, termsRequired,
                                state, selectedSection, message, goodMessage)(this)
                        }
                        SectionCard { TermsSectionContent(activity)(this) }
                        SectionCard {
                            Text("Conta", style = MaterialTheme.typography.titleLarge)
                            QuietButton({ send(JSONObject().put("type", "request_account_deletion"), "Pedido de exclusão enviado.") }, enabled = !busy.value) {
                                Text("Solicitar exclusão da conta")
                            }
                        }
                    }
                    else -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            FilterChip(rideFilter.value == "all", { rideFilter.value = "all" }, { Text("Todas") })
                            FilterChip(rideFilter.value == "offered", { rideFilter.value = "offered" }, { Text("Ofertas") })
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(minRideFeeInput.value, { minRideFeeInput.value = it.take(6) }, Modifier.weight(1f),
                                label = { Text("R$ mín.") }, singleLine = true, colors = fieldColors())
                            OutlinedTextField(maxRideDistanceInput.value, { maxRideDistanceInput.value = it.take(5) }, Modifier.weight(1f),
                                label = { Text("km máx.") }, singleLine = true, colors = fieldColors())
                        }
                        val minFee = minRideFeeInput.value.replace(',', '.').toDoubleOrNull()
                        val maxKm = maxRideDistanceInput.value.replace(',', '.').toDoubleOrNull()
                        val shown = orders.filter {
                            (rideFilter.value == "all" || it.optString("status") == rideFilter.value) &&
                                (minFee == null || it.optInt("fee_cents") / 100.0 >= minFee) &&
                                (maxKm == null || it.optDouble("distance_km", 0.0) <= maxKm)
                        }
                        if (shown.isEmpty()) SupportText("Nenhuma corrida no momento.")
                        LazyColumn(state = orderListState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            items(shown.size, key = ItemKeyAt({ it.optString("id") }, shown), contentType = ItemContentTypeAt(NoItemKey, shown)) {
                                with(OrderItemContent(shown, stores, notificationOrderId, activity, proofOrderId, proofFilePath, takeProofPhoto, scope,
                                    online, busy, token, termsRequired, state, selectedSection, message, goodMessage, currentPosition, issueOrder, issueText)) {
                                    invoke(it)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showAvailabilityDialog.value && courier != null) {
        AlertDialog(
            onDismissRequest = { showAvailabilityDialog.value = false },
            confirmButton = {
                CourierScreenOnlineLinkButton(courier, activity, scope, locationFresh, busy, showAvailabilityDialog, selectedOnlineStatus, token,
                    termsRequired, state, selectedSection, message, goodMessage, refreshingLocation, locationFeedback) { Text("Confirmar") }()
            },
            dismissButton = { CourierScreenAvailabilityLinkButton(showAvailabilityDialog) { Text("Cancelar") }() },
            title = { Text("Disponibilidade") },
            text = { CourierScreenOnlineStatusOptions(courier, locationFresh, selectedOnlineStatus)() },
        )
    }
    selectedDeliveredRide.value?.let { ride ->
        AlertDialog(
            onDismissRequest = { selectedDeliveredRide.value = null },
            confirmButton = { LinkButton({ selectedDeliveredRide.value = null }) { Text("Fechar") } },
            title = { Text("Corrida entregue") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Fact(Icons.Filled.Storefront, "Estabelecimento", ride.optString("store_name"))
                    Fact(Icons.Filled.LocationOn, "Bairro", ride.optString("neighborhood"))
                    Text("Entregue em ${shortTime(ride.optString("delivered_at"))} · ${feeText(ride)}")
                }
            },
        )
    }
    incomingPopupOrderId.value?.let { orderId ->
        val preview = runCatching { JSONObject(incomingPopupPreviewJson.value ?: "{}") }.getOrElse { JSONObject() }
        val order = orders.firstOrNull { it.optString("id") == orderId && it.optString("status") == "offered" }
        val offer = order ?: preview
        val close = {
            incomingPopupOrderId.value = null
            incomingPopupPreviewJson.value = null
            activity.pendingOrderId = null
            activity.pendingOfferPreviewJson = null
        }
        Dialog(onDismissRequest = close) {
            SurfaceContent(
                feeText(offer), distanceText(offer) ?: "—", offer.optString("neighborhood"), offer.optString("store_name"),
                offer.optString("pickup_address"), offer.optString("summary"), order, offer.optString("pickup_address"),
                offer.optString("delivery_address"), activity, mapMenuExpanded, currentPosition ?: "", scope, message, online, busy,
                incomingPopupOrderId, incomingPopupPreviewJson, token, termsRequired, state, selectedSection, goodMessage,
            )
        }
    }
}

private val sectionTitles = mapOf(
    "rides" to "Minhas corridas", "groups" to "Empresas parceiras", "notifications" to "Notificações de corridas",
    "finance" to "Financeiro", "settings" to "Configurações",
)
