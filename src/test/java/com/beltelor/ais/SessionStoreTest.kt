/*
 * Tests SessionStore against a mock server whose queued responses are consumed one per request, in
 * order: registration, a failing activity ping, a failing account deletion, a sign-in missing its
 * user, then a blocked send-code request. It checks how each answer changes the session and the
 * message, that a rebuilt graph restores the saved session, and that a call made while another is
 * working is refused without a request.
 */
package com.beltelor.ais

import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.AuthUser
import com.google.gson.JsonParser
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SessionStoreTest : StubTest() {
    private val session get() = AISGraph.session
    private val message get() = session.state.value.message
    /**
     * Runs a suspend session call and returns its success flag.
     */
    private fun run(block: suspend () -> Boolean) = runBlocking { block() }
    /**
     * Rebuilds the graph, which then picks up the session saved before it.
     */
    private fun restart() = AISGraph.initialize(RuntimeEnvironment.getApplication())

    @Test
    fun serverAnswersBusyGuardAndMessages() = withMockServer(
        envelope("""{"user":{"id":"m-1","email":"m@x.test","RealName":"实名"},"token":{"Token":"tk"}}"""),
        MockResponse().setResponseCode(500),
        MockResponse().setResponseCode(500).setBody("""{"msg":"请稍后再试"}"""),
        envelope("""{"Token":{"Token":"t2"}}"""),
    ) { server ->
        assertTrue(run { session.register("m@x.test", "123456", "昵称", "", "") })
        val body = JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject
        // The request body carries exactly these four keys.
        assertEquals(setOf("email", "code", "nickname", "country"), body.keySet())
        val signedIn = session.state.value.session!!
        assertEquals(AuthUser("m-1", "m@x.test", "实名", null), signedIn.user)
        // The nested Token object gives the access token; no refresh token is read.
        assertEquals("tk" to null, signedIn.accessToken to signedIn.refreshToken)

        runBlocking { session.pingActivity() }
        // A failed ping leaves no message.
        assertNull(message)
        assertFalse(run { session.deleteAccount() })
        // The message comes from the error body's msg field.
        assertEquals("请稍后再试", message)
        restart()
        // The saved session survives rebuilding the graph.
        assertEquals(signedIn, session.state.value.session)
        assertFalse(run { session.signIn("m@x.test", "pw") })
        assertEquals("服务响应缺少用户信息", message)
        // A failed sign-in keeps the existing session.
        assertEquals(signedIn, session.state.value.session)

        val gate = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            // Every request now blocks until gate opens, holding the first sendCode in flight.
            override fun dispatch(request: RecordedRequest) = envelope("true").also { gate.await(10, TimeUnit.SECONDS) }
        }
        val first = CoroutineScope(Dispatchers.IO).async { session.sendCode("a@x.test", "login") }
        // Waits until the first call marks the state working.
        runBlocking { withTimeout(5_000) { session.state.first { it.isWorking } } }
        // While working, a second call returns false at once and sets no message.
        assertFalse(run { session.sendCode("b@x.test", "login") })
        assertNull(message)
        gate.countDown()
        assertTrue(runBlocking { first.await() })
        assertFalse(session.state.value.isWorking)
        // Four queued responses plus the first sendCode make 5, so the refused call never reached
        // the server.
        assertEquals(5, server.requestCount)
        assertNotNull(session.state.value.session)
    }
}
