/*
 * Draws CourierScreen for the stored session token on a surface in the theme background colour.
 */
package br.com.brimero.courier

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

@Composable internal fun MainActivity.OnCreateContent() {
    Surface(color = MaterialTheme.colorScheme.background) {
        CourierScreen(sessionStore.token)
    }
}
