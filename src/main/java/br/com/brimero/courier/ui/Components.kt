/*
 * Shared building blocks of the courier screens: buttons in three strengths, a labelled fact row,
 * support text, a section card, the brand lockup and the text-field colours, all drawn from
 * BrimeroColors and the theme's typography.
 */
package br.com.brimero.courier.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import br.com.brimero.courier.R
import br.com.brimero.courier.ui.theme.BrimeroColors

/**
 * The strongest of the three button strengths. onClick, modifier and enabled go to Button by
 * position, so their order must match Button's leading parameters; only the enabled colours are
 * set, so a disabled button keeps Material's default disabled colours.
 */
@Composable
fun MainButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    Button(
        onClick, modifier, enabled,
        colors = ButtonDefaults.buttonColors(containerColor = BrimeroColors.Accent, contentColor = BrimeroColors.AccentInk),
        content = content
    )
}

/**
 * The middle strength: an outline button whose default border is replaced by a 1 dp Rule2 line,
 * with Ink content.
 */
@Composable
fun QuietButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(
        onClick, modifier, enabled,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = BrimeroColors.Ink),
        border = BorderStroke(1.dp, BrimeroColors.Rule2),
        content = content
    )
}

/**
 * The weakest strength: no container or border, just Accent2 content.
 */
@Composable
fun LinkButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    TextButton(onClick, modifier, enabled, colors = ButtonDefaults.textButtonColors(contentColor = BrimeroColors.Accent2), content = content)
}

@Composable
fun SupportText(text: String) {
    // Muted colour and bodySmall style keep it below the text it supports.
    Text(text, color = BrimeroColors.Muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun Fact(icon: ImageVector, label: String, value: String) {
    // Top alignment keeps the icon level with the label when the value wraps onto more lines.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The icon has no content description, so screen readers announce only the label and the
        // value.
        Icon(icon, null, tint = BrimeroColors.Accent2)
        Column {
            Text(label, color = BrimeroColors.Muted, style = MaterialTheme.typography.labelMedium)
            Text(value, color = BrimeroColors.Ink, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun SectionCard(highlighted: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // The highlighted flag switches fill and border together: AccentSoft with Accent when set,
    // Surface with Rule otherwise.
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = if (highlighted) BrimeroColors.AccentSoft else BrimeroColors.Surface),
        border = BorderStroke(1.dp, if (highlighted) BrimeroColors.Accent else BrimeroColors.Rule),
    ) {
        // Children get 16 dp of padding around them and 8 dp between them.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun BrandLockup() {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The glyph is decorative, so it has no content description and the text beside it carries
        // the name.
        Image(painterResource(R.drawable.ic_brand_glyph), null, Modifier.size(28.dp))
        Text("Brimero Entregas", color = BrimeroColors.OnBoard, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Composable because the defaults come from the current theme, so it must be called during
 * composition; only the focused and unfocused borders, the focused label and the cursor are
 * overridden.
 */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = BrimeroColors.Focus,
    unfocusedBorderColor = BrimeroColors.Rule2,
    focusedLabelColor = BrimeroColors.Focus,
    cursorColor = BrimeroColors.Focus,
)
