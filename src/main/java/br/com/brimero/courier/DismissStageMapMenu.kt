/*
 * Collapses the stage map menu by setting its shared expanded flag to false, as a plain () -> Unit
 * callback.
 */
package br.com.brimero.courier

import androidx.compose.runtime.MutableState

internal class DismissStageMapMenu(
    private val stageMapMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        stageMapMenuExpanded.value = false
    }
}
