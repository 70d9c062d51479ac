/*
 * Renders a delivery offer summary: an accent-coloured row holding the fee and the distance with a
 * thin divider between them, then the delivery neighbourhood under a label. OfferGlance builds the
 * layout and hands each figure to GlanceFigure, which shrinks its own font until the value fits on
 * one line. Screen readers get one sentence for the whole row instead of its separate texts.
 */
package br.com.brimero.courier.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.brimero.courier.ui.theme.BrimeroColors

/**
 * Resumo da oferta: o valor e a distância num bloco de destaque,
 * seguidos do bairro de entrega.
 */
@Composable
fun OfferGlance(fee: String, distance: String?, neighborhood: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth()) {
        // A altura intrínseca mínima deixa o separador acompanhar a altura das cifras;
        // a leitura de tela recebe uma descrição única do bloco.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .background(BrimeroColors.Accent, MaterialTheme.shapes.medium)
                .clearAndSetSemantics {
                    // A null distance drops the clause: fee "R$ 12,00" with distance "3 km" reads
                    // "Você recebe R$ 12,00, distância 3 km", and with null just "Você recebe R$
                    // 12,00".
                    contentDescription =
                        "Você recebe $fee" + if (distance == null) "" else ", distância $distance"
                },
            verticalAlignment = Alignment.Top,
        ) {
            // Weights 1.3 and 1.0 give the fee 1.3/2.3, about 57%, of the width left after the 1dp
            // divider.
            GlanceFigure("Você recebe", fee, Modifier.weight(1.3f))
            Box(
                Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(BrimeroColors.AccentInk.copy(alpha = 0.25f)),
            )
            // A null distance shows a dash on screen, while the spoken description leaves distance
            // out.
            GlanceFigure("Distância", distance ?: "—", Modifier.weight(1.0f))
        }
        Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Entregar em", color = BrimeroColors.Muted, style = MaterialTheme.typography.labelMedium)
            // The neighbourhood sits outside the Row, so it keeps its own semantics and is read
            // separately.
            Text(neighborhood, color = BrimeroColors.Ink, style = MaterialTheme.typography.headlineLarge)
        }
    }
}

/**
 * Shows a small label above a single-line value; the caller's modifier carries the row weight.
 */
@Composable
private fun GlanceFigure(label: String, value: String, modifier: Modifier) {
    // O tamanho volta a 28sp sempre que o valor muda.
    var size by remember(value) { mutableFloatStateOf(28f) }
    // Padding is chained after the caller's weight, so it applies inside the weighted width.
    Column(modifier = modifier.padding(horizontal = 12.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = BrimeroColors.AccentInk, style = MaterialTheme.typography.labelMedium)
        // Because size is state, each shrink triggers another layout, so it repeats: 28, 25.76,
        // 23.70 and on, until the text fits or size is no longer above 12.
        Text(
            value, color = BrimeroColors.AccentInk,
            style = MaterialTheme.typography.headlineLarge.copy(fontSize = size.sp, fontFeatureSettings = "tnum", letterSpacing = 0.sp, lineHeight = 32.sp),
            softWrap = false, maxLines = 1,
            // Reduz a fonte enquanto o valor estourar a largura, até o piso de 12sp.
            onTextLayout = { if (it.didOverflowWidth && size > 12f) size *= 0.92f },
        )
    }
}
