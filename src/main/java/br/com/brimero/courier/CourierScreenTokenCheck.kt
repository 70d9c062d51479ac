/*
 * Implements a suspend function that takes a coroutine scope, never uses it, and sets the shared
 * home flag to true when the shared token state holds null.
 */
package br.com.brimero.courier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CourierScreenTokenCheck(
    private val token: MutableState<String?>,
    private val isAtHome: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without a session token the screen falls back to home.
        if (token.value == null) {
            isAtHome.value = true
        }
    }
}
