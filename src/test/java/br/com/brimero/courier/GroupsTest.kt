/*
 * Drives the partner-groups section and the drawer through the running app. Each test launches
 * MainActivity with a stored session token, opens a drawer entry by its label, then waits for a
 * text on screen or for a record on the stub server to change. GroupsTest covers invitations and
 * public groups and reads memberships back from the server. DrawerAndAccountTest visits every
 * drawer entry, follows a notification into its order, registers and drops the push token, and
 * ends the session by signing out and by deleting the account.
 */
package br.com.brimero.courier

import br.com.brimero.courier.stubs.screenTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GroupsTest : CourierAppTest() {
    @Test fun groupsSectionListsInvitationsAndPublicGroupsNearestFirst() {
        // The courier record gets a position before launch, so the section can measure its
        // distance to each group; the expected "A 2,0 km" line depends on this position and on the
        // groups in the stub data.
        courier().put("latitude", -23.55).put("longitude", -46.64)
        launch("token-ana")
        openDrawerAt("Empresas parceiras")
        see("Frota Pão Dourado")
        assertTrue(shown("Peça entrada; a liberação ocorre após o prazo configurado."))
        see("A 2,0 km de você (posição antiga)")
        // screenTexts returns texts in drawing order, so keeping just the two names and comparing
        // them with a fixed list checks their order on screen.
        val names = screenTexts(compose).filter { it == "Entregas Centro" || it == "Motoboys Paulista" }
        assertEquals(listOf("Motoboys Paulista", "Entregas Centro"), names)
    }

    @Test fun acceptingAnInvitationJoinsTheGroup() {
        launch("token-ana")
        openDrawerAt("Empresas parceiras")
        click("Aceitar")
        // The server is polled rather than the screen, because the request finishes after the
        // click returns.
        until("joined") { server.membership("m1")?.optString("status") == "joined" }
        see("Convite aceito.")
    }

    @Test fun decliningAnInvitationRemovesIt() {
        launch("token-ana")
        openDrawerAt("Empresas parceiras")
        click("Recusar")
        // A declined invitation is removed from the server, not given a status, so the lookup
        // returns null.
        until("declined") { server.membership("m1") == null }
        see("Convite recusado.")
    }

    @Test fun askingToJoinAPublicGroupLeavesARequest() {
        launch("token-ana")
        openDrawerAt("Empresas parceiras")
        click("Pedir entrada")
        until("requested") { server.memberships("c1").any { it.optString("status") == "requested" } }
        see("A liberação automática está prevista")
        // Exactly one request must exist, so a single click leaves no duplicate requests.
        assertEquals(1, server.memberships("c1").count { it.optString("status") == "requested" })
    }
}

class DrawerAndAccountTest : CourierAppTest() {
    @Test fun everyDrawerEntryShowsItsSection() {
        launch("token-ana")
        // All entries are visited in this order during one launch, so each step reopens the drawer
        // through openDrawerAt before clicking its entry.
        mapOf(
            "Empresas parceiras" to "Grupos públicos da sua região",
            "Notificações de corridas" to "Corrida aceita",
            "Financeiro" to "Total entregue",
            "Configurações" to "Localização e região",
            "Minhas corridas" to "Cheguei à loja",
        ).forEach { (entry, content) ->
            openDrawerAt(entry)
            see(content)
        }
    }

    @Test fun notificationOpensItsOrderInTheRides() {
        launch("token-ana")
        openDrawerAt("Notificações de corridas")
        click("Corrida aceita")
        until("order opened") { activity.pendingOrderId == "o2" }
        see("Cheguei à loja")
        // Moving the compose clock 7000 ms on lets the highlight run out, after which the activity
        // clears pendingOrderId.
        compose.mainClock.advanceTimeBy(7000)
        until("highlight over") { activity.pendingOrderId == null }
    }

    @Test fun pushTokenIsRegisteredWhileSignedInAndDroppedOnSignOut() {
        launch("token-ana")
        see("Jardim Aurora")
        br.com.brimero.courier.stubs.PushServiceStand.newToken("push-1")
        // Read without a wait: registration has already reached the server by the time newToken
        // returns.
        assertEquals("push-1", courier().optJSONArray("push_tokens")!!.optString(0))
        openDrawerAt("Sair")
        until("unregistered") { courier().optJSONArray("push_tokens")!!.length() == 0 }
    }

    @Test fun signOutGoesOfflineAndShowsSignIn() {
        courier().put("online", 1)
        launch("token-ana")
        openDrawerAt("Sair")
        see("Solicitar acesso com Google")
        until("offline") { courier().optInt("online") == 0 }
        assertNull(SessionStore(app).token)
    }

    @Test fun accountDeletionEndsTheSession() {
        launch("token-ana")
        openDrawerAt("Configurações")
        click("Solicitar exclusão da conta")
        see("Solicitar acesso com Google")
        assertTrue(courier().optBoolean("deletion_requested"))
        assertNull(SessionStore(app).token)
    }
}
