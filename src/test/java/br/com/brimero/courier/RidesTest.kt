package br.com.brimero.courier

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import br.com.brimero.courier.stubs.PushServiceStand
import java.io.File
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RidesTest : CourierAppTest() {
    /**
     * Some intents are started through the application and others through the activity, so both
     * records are tried; each read consumes the intent it returns.
     */
    private fun startedIntent(): Intent = shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity

    @Test fun offerMessageOpensPopupAndAcceptingAssignsTheOrder() {
        courier().put("online", 1)
        // The preview is a JSON string carried inside the message's data map.
        PushServiceStand.deliver(mapOf("orderId" to "o1", "preview" to """{"neighborhood":"Jardim Aurora","fee_cents":1200}"""))
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // single() also asserts that the message posted exactly one notification.
        launch("token-ana", shadowOf(notification.contentIntent).savedIntent)
        see("Nova corrida")
        assertEquals("o1", activity.pendingOrderId)
        click("Aceitar")
        until("order accepted") { server.order("o1").optString("status") == "accepted" }
        see("Cheguei à loja")
    }

    @Test fun decliningAnOfferReleasesIt() {
        launch("token-ana")
        click("Recusar")
        // Declining clears offered_to but leaves the status at "offered".
        until("offer released") { server.order("o1").optString("offered_to").isEmpty() }
        assertEquals("offered", server.order("o1").optString("status"))
    }

    @Test fun popupNotNowClosesWithoutAnswer() {
        launch("token-ana")
        // Opens the popup by hand, with no push message, by giving the activity a preview and then
        // an order id.
        activity.pendingOfferPreviewJson = "{}"
        activity.setPendingOrderId("o1")
        click("Agora não")
        until("popup closed") { !shown("Nova corrida") }
        // "Agora não" sends no answer, so the offer still names courier c1.
        assertEquals("c1", server.order("o1").optString("offered_to"))
    }

    @Test fun stagesAdvanceThroughTheCourierAction() {
        launch("token-ana")
        click("Cheguei à loja")
        see("Confirmei a coleta")
        assertEquals("at_pickup", server.order("o2").optString("status"))
        click("Confirmei a coleta")
        see("Saí para entrega")
        assertEquals("picked_up", server.order("o2").optString("status"))
    }

    @Test fun reportedIssueResumesFromItsStage() {
        launch("token-ana")
        click("Relatar problema")
        // The issue text is the third editable field on screen; the index shifts if fields are
        // added above it.
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("Loja fechada")
        click("Enviar problema")
        see("Retomar corrida")
        // issue_from_status keeps the stage the issue was raised from, and resuming returns the
        // order to that stage.
        assertEquals("accepted", server.order("o2").optString("issue_from_status"))
        click("Retomar corrida")
        see("Cheguei à loja")
        assertEquals("accepted", server.order("o2").optString("status"))
    }

    @Test fun offersFilterShowsOnlyOffers() {
        launch("token-ana")
        see("Vila Nova")
        click("Ofertas")
        until("filtered") { !shown("Vila Nova") }
        assertTrue(shown("Jardim Aurora"))
    }

    @Test fun proofPhotoIsRegisteredThenTheDeliveryConfirmed() {
        server.order("o2").put("status", "delivering")
        launch("token-ana")
        click("Confirmar entrega")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The capture is written where the activity looks for it, before the result arrives; the
        // bytes 1, 2, 3 encode in Base64 as "AQID", which the server must receive behind the JPEG
        // data prefix.
        val photo = File(activity.cacheDir, "proof/o2.jpg")
        photo.writeBytes(byteArrayOf(1, 2, 3))
        // This summary only appears if the screen fetches the order again after the photo is sent.
        server.order("o2").put("summary", "Recarregado") // shows once the screen has reloaded the order
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        see("Foto registrada. Agora confirme a entrega.")
        see("Recarregado")
        assertEquals("data:image/jpeg;base64,AQID", server.order("o2").optString("photo"))
        assertEquals("delivering", server.order("o2").optString("status"))
        assertFalse(photo.exists())
        click("Confirmar entrega")
        until("delivered") { server.order("o2").optString("status") == "delivered" }
        assertTrue(server.order("o2").optString("delivered_at").isNotEmpty())
        // The second confirmation sends the delivery without asking the camera for another photo.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test fun deliveredRideDetailsOpen() {
        launch("token-ana")
        openDrawerAt("Financeiro")
        click("Parque Verde")
        see("Corrida entregue")
        assertTrue(shown("Estabelecimento"))
    }

    @Test fun mapChoicesStartTheirApps() {
        launch("token-ana")
        click("Navegar até a coleta")
        click("Waze")
        val waze = startedIntent()
        // Waze gets the pickup address percent-encoded in its q parameter.
        assertTrue(waze.dataString!!.startsWith("https://waze.com/ul?q=Avenida%20dos%20Ip%C3%AAs%20455"))
        click("Rota completa")
        click("Google Maps")
        val maps = startedIntent()
        assertEquals("com.google.android.apps.maps", maps.`package`)
        assertTrue(maps.dataString!!.contains("destination=Rua%20dos%20Cravos%2045"))
        click("Navegar até a coleta")
        compose.onAllNodes(hasText("Google Maps"))[0].performClick()
        // Navigation to the pickup uses the google.navigation scheme, while the full route used a
        // web URL with a destination parameter.
        assertTrue(startedIntent().dataString!!.startsWith("google.navigation:q="))
        click("Navegar até a coleta")
        click("OpenStreetMap")
        // The OpenStreetMap intent is started asynchronously, so the test waits for it before
        // reading it.
        until("OpenStreetMap opened") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://www.openstreetmap.org/directions?engine=fossgis_osrm_car&route=-22.9056,-47.0608;-22.926,-47.073", startedIntent().dataString)
    }
}
