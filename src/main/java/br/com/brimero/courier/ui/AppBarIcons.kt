/*
 * Holds one shared composable lambda that draws the filled menu icon, announced as "Abrir menu"
 * and tinted with the on-board text colour.
 */
package br.com.brimero.courier.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import br.com.brimero.courier.ui.theme.BrimeroColors

object AppBarIcons {

    internal val menu: @Composable () -> Unit = {
        Icon(Icons.Filled.Menu, "Abrir menu", tint = BrimeroColors.OnBoard)
    }
}
