/*
 * Picks the main button's text from approvalPending: true asks to check approval and enter, false
 * asks to request access with Google.
 */
package br.com.brimero.courier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.MainButtonLabel(approvalPending: MutableState<Boolean>) {
    Text(if (approvalPending.value) "Verificar aprovação e entrar" else "Solicitar acesso com Google")
}
