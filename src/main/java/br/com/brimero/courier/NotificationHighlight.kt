package br.com.brimero.courier

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun notificationHighlight(
    activity: MainActivity,
    notificationOrderIndex: Int,
    orderListState: LazyListState,
    notificationOrderId: MutableState<String?>,
) {
    val orderId: String? = notificationOrderId.value
    if (orderId == null) {
        return
    }
    // A negative index stops here before scrolling, which leaves the notification id set.
    if (notificationOrderIndex < 0) {
        return
    }
    orderListState.animateScrollToItem(notificationOrderIndex)
    delay(6000L)
    // If a newer notification replaced the id during the six-second wait, it is left in place.
    // Only the id captured at the start is cleared, along with the activity's pending id.
    if (notificationOrderId.value == orderId) {
        notificationOrderId.value = null
        activity.setPendingOrderId(null)
    }
}
