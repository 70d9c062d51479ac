package br.com.brimero.courier

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import br.com.brimero.courier.ui.LinkButton

/**
 * Conteúdo do bloco "Termos e privacidade".
 */
internal class TermsSectionContent(private val activity: MainActivity) {
  @Composable
  operator fun invoke(sectionCard: ColumnScope) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
      Text(text = "Termos e privacidade", style = MaterialTheme.typography.titleLarge)
      LinkButton(onClick = {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://frota.example/termos")))
      }) {
        Text("Termos de uso")
      }
      LinkButton(onClick = {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://frota.example/privacidade")))
      }) {
        Text("Política de privacidade")
      }
    }
  }
}
