package br.com.brimero.courier

import br.com.brimero.courier.stubs.GoogleSignInStand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : CourierAppTest() {
    @Test fun startWithoutSessionShowsSignIn() {
        launch()
        see("Solicitar acesso com Google")
        assertTrue(shown("Termos de uso"))
    }

    @Test fun approvedAccountStoresSessionAndLoadsCourier() {
        System.setProperty(GoogleSignInStand.ACCOUNT, "ana@example.com")
        launch()
        click("Solicitar acesso com Google")
        see("Jardim Aurora")
        assertTrue(SessionStore(app).token != null)
    }

    @Test fun pendingAccountShowsPendingTextAndStoresNothing() {
        System.setProperty(GoogleSignInStand.ACCOUNT, "bruno@example.com")
        launch()
        click("Solicitar acesso com Google")
        see("Verificar aprovação e entrar")
        assertTrue(shown("Aguarde a aprovação"))
        assertNull(SessionStore(app).token)
    }

    /**
     * The ACCOUNT property is unset here, since stopServer clears it after every test.
     */
    @Test fun withoutAccountTheAppSaysSo() {
        launch()
        click("Solicitar acesso com Google")
        see("Nenhuma conta Google foi selecionada")
        assertNull(SessionStore(app).token)
    }

    @Test fun unacceptedTermsShowTermsThenAcceptingOpensSections() {
        System.setProperty(GoogleSignInStand.ACCOUNT, "carla@example.com")
        launch()
        click("Solicitar acesso com Google")
        click("Aceitar os termos")
        see("Nenhuma corrida no momento.")
        assertEquals(true, courier("c3").optBoolean("terms_accepted"))
    }

    @Test fun signOutWorksWhileTermsArePending() {
        // token-carla is the stored session of courier c3, whose terms are still unaccepted.
        launch("token-carla")
        see("Aceitar os termos")
        openDrawerAt("Sair")
        see("Solicitar acesso com Google")
        assertNull(SessionStore(app).token)
    }

    @Test fun expiredSessionShowsServerMessage() {
        // A token the stub server does not know, so the screen shows the server's message.
        launch("token-unknown")
        see("Sessão expirada")
    }
}
