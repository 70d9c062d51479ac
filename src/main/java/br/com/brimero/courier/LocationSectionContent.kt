package br.com.brimero.courier

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import br.com.brimero.courier.ui.MainButton
import br.com.brimero.courier.ui.QuietButton
import br.com.brimero.courier.ui.SupportText
import br.com.brimero.courier.ui.fieldColors
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Conteúdo do bloco "Localização e região".
 */
internal class LocationSectionContent(
  private val activity: MainActivity,
  private val courier: JSONObject,
  private val scope: CoroutineScope,
  private val editGroupLocation: MutableState<Boolean>,
  private val manualGroupLocation: MutableState<String>,
  private val busy: MutableState<Boolean>,
  private val token: MutableState<String?>,
  private val termsRequired: MutableState<Boolean>,
  private val stateJson: MutableState<JSONObject?>,
  private val selectedSection: MutableState<String>,
  private val message: MutableState<String>,
  private val goodMessage: MutableState<String>
) {
  @Composable
  operator fun invoke(sectionCard: ColumnScope) {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start
    ) {
      Text(
        text = "Localização e região",
        style = MaterialTheme.typography.titleLarge
      )
      // Recalculado sempre que a revisão de permissões muda.
      val permissionSummary = remember(activity.permissionRevision) {
        val basicLocationPermissionAllowed = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val androidLocationEnabled = activity.isDeviceLocationEnabled()
        when {
          !basicLocationPermissionAllowed -> "Permissão de localização desativada"
          !androidLocationEnabled -> "Localização do aparelho desligada"
          else -> "Localização do aparelho ativada"
        }
      }
      Text(
        text = permissionSummary,
      )
      val groupLocationLabel = courier.optString("group_location_label")
      Text(
        text = if (groupLocationLabel.isNotBlank()) "Região: $groupLocationLabel" else "Região: posição atual do aparelho",
      )
      QuietButton(
        onClick = {
          activity.openAppSettings()
        },
      ) {
        Text("Abrir configurações do aplicativo")
      }
      QuietButton(
        onClick = {
          editGroupLocation.value = !editGroupLocation.value
          manualGroupLocation.value = groupLocationLabel
        },
      ) {
        Text(if (editGroupLocation.value) "Cancelar edição" else "Editar região do grupo")
      }
      if (editGroupLocation.value) {
        OutlinedTextField(
          value = manualGroupLocation.value,
          onValueChange = {
            manualGroupLocation.value = it.take(160)
          },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("Região do grupo") },
          placeholder = { Text("Cidade ou bairro") },
          singleLine = true,
          colors = fieldColors(),
        )
        MainButton(
          onClick = {
            // Salva a região digitada e fecha a edição.
            MainActivity.saveGroupLocation(
              scope = scope,
              token = token,
              busy = busy,
              activity = activity,
              termsRequired = termsRequired,
              stateJson = stateJson,
              selectedSection = selectedSection,
              message = message,
              goodMessage = goodMessage,
              labelOverride = manualGroupLocation.value,
            )
            editGroupLocation.value = false
          },
          enabled = !busy.value && manualGroupLocation.value.trim().length >= 3,
        ) {
          Text("Salvar região")
        }
        QuietButton(
          onClick = {
            // Usa a posição atual do aparelho e fecha a edição.
            MainActivity.useDeviceLocation(
              activity = activity,
              manualGroupLocation = manualGroupLocation,
              message = message,
              scope = scope,
              token = token,
              busy = busy,
              termsRequired = termsRequired,
              stateJson = stateJson,
              selectedSection = selectedSection,
              goodMessage = goodMessage,
            )
            editGroupLocation.value = false
          },
          enabled = !busy.value,
        ) {
          Text("Usar localização do aparelho")
        }
      }
      SupportText(
        text = "A permissão pode ser alterada nas configurações do Android a qualquer momento.",
      )
    }
  }
}
