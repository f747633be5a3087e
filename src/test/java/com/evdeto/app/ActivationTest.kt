/*
 * Tests ActivationApi against a throwaway local HTTP server, and tests ActivationViewModel's code
 * handling. answer starts a server that records the request body into sent and replies with the
 * given status and body, calls activate once, then stops the server. The tests check the user
 * message for each status, the normalised JSON the client posts, an unreachable port, the
 * empty-code error and the formatting of typed codes.
 */
package com.evdeto.app

import com.evdeto.app.data.ActivationApi
import com.evdeto.app.data.ActivationResult
import com.evdeto.app.ui.activation.ActivationViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    /**
     * Overwritten by each answer call, so a check on it must come right after the call whose
     * request it describes.
     */
    private var sent = ""

    private fun answer(status: Int, body: String): ActivationResult {
        // Port 0 lets the OS pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/activate") {
            sent = String(it.requestBody.readAllBytes())
            // body.length counts characters, which equals the bytes written only for ASCII bodies;
            // all the bodies used here are ASCII.
            it.sendResponseHeaders(status, body.length.toLong())
            it.responseBody.use { out -> out.write(body.toByteArray()) }
        }
        server.start()
        try {
            // The code is sent padded and in lower case, so the check on sent shows the client
            // trims and upper-cases it before posting.
            return runBlocking { ActivationApi("http://127.0.0.1:${server.address.port}").activate(" ab12 ") }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun serverAnswersBecomeMessages() {
        assertEquals(ActivationResult.Error("Invalid code. Check your code and try again."), answer(400, "{}"))
        assertEquals("""{"code":"AB12"}""", sent)
        assertEquals(ActivationResult.Error("Too many attempts. Please wait a minute and try again."), answer(429, "{}"))
        assertEquals(ActivationResult.Error("Activation failed. Contact support."), answer(503, "{}"))
        // A 200 reply whose JSON lacks the other activation fields counts as a failure, not a
        // success.
        assertEquals(ActivationResult.Error("Activation failed. Contact support."), answer(200, """{"private_key":"k"}"""))
        assertEquals(
            ActivationResult.Error("Can't reach server. Check your internet connection and try again."),
            runBlocking { ActivationApi("http://127.0.0.1:1").activate("AB12") },
        )
    }

    @Test
    fun codeIsFormattedAndRequired() {
        val vm = ActivationViewModel(app)
        vm.activate()
        assertEquals("Enter an activation code", vm.uiState.value.error)
        // Symbols are dropped, letters upper-cased and the input cut to 16 characters in groups of
        // four: this input keeps ABCD1234EFGH5678.
        vm.onCodeChanged("ab-cd 12!34efgh5678ijkl")
        assertEquals("ABCD-1234-EFGH-5678", vm.uiState.value.code)
        vm.onCodeChanged("abcd1234ef")
        assertEquals("ABCD-1234-EF", vm.uiState.value.code)
    }
}
