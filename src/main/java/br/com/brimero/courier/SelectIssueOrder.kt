/*
 * Marks an order as the one to report an issue about by storing it in shared state. It also clears
 * any issue text typed earlier, so each report starts empty.
 */
package br.com.brimero.courier

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectIssueOrder(
    private val order: JSONObject,
    private val issueOrder: MutableState<JSONObject?>,
    private val issueText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        issueOrder.value = order
        issueText.value = ""
    }
}
