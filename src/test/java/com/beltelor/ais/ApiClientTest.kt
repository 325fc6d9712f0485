/*
 * Holds helpers shared by the stub-based tests and checks how ApiClient reads responses and picks
 * a gateway. envelope wraps a JSON value in the success envelope, fails runs a suspend block and
 * asserts the thrown type, and closedUrl gives an address that refuses connections. withGateways
 * sets the gateway system properties and rebuilds AISGraph, then restores the stub's URLs in a
 * finally block. withMockServer queues responses in order, and envelopeAndHttpErrors depends on
 * that: each call consumes the next response in the list.
 */
package com.beltelor.ais

import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.ApiException
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/**
 * The argument is pasted into the body unescaped, so it must already be valid JSON.
 */
internal fun envelope(response: String) = MockResponse().setBody("""{"Success":true,"Status":200,"Msg":"","Response":$response}""")

/**
 * reified lets the type argument become the class given to assertThrows; noinline is needed
 * because block is captured by a lambda.
 */
internal inline fun <reified T : Throwable> fails(noinline block: suspend () -> Unit): T =
    assertThrows(T::class.java) { runBlocking { block() } }

/** A URL on a port nothing listens on. */
internal fun closedUrl() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }

/** Points the gateways elsewhere and rebuilds AISGraph; afterwards the stub's URLs and a fresh graph come back. */
internal fun withGateways(global: String, cn: String = global, block: () -> Unit) {
    // The stub's URL is captured before the properties change so the finally block can restore it.
    val stubUrl = TestStub.server.baseUrl
    try {
        System.setProperty("GLOBAL_BASE_URL", global)
        System.setProperty("CN_BASE_URL", cn)
        // The properties are read only when the graph is built, so it is rebuilt here and again
        // after the block.
        AISGraph.initialize(RuntimeEnvironment.getApplication())
        block()
    } finally {
        System.setProperty("GLOBAL_BASE_URL", stubUrl)
        System.setProperty("CN_BASE_URL", stubUrl)
        AISGraph.initialize(RuntimeEnvironment.getApplication())
    }
}

/** Both gateways on a MockWebServer that answers [responses] in turn. */
internal fun withMockServer(vararg responses: MockResponse, block: (MockWebServer) -> Unit) =
    MockWebServer().use { server ->
        responses.forEach(server::enqueue)
        server.start()
        // trimEnd drops the slash that url("/") ends with, leaving a bare base URL.
        withGateways(server.url("/").toString().trimEnd('/')) { block(server) }
    }

class ApiClientTest : StubTest() {
    @Test
    fun envelopeAndHttpErrors() = withMockServer(
        MockResponse().setBody("""{"Success":false,"Status":4001,"Msg":"余额不足"}"""),
        MockResponse().setBody("""{"success":false,"msg":"已下线"}"""),
        MockResponse().setResponseCode(500).setBody("""{"message":"服务繁忙"}"""),
        MockResponse().setResponseCode(404).setBody("{}"),
        MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"),
        MockResponse().setBody("""{"Id":"x"}"""),
        MockResponse().setBody("[1,2]"),
        MockResponse().setBody("""{"Success":true,"Response":null}"""),
        MockResponse().setBody("""{"Success":true}"""),
        MockResponse().setBody("""{"Success":false,"Msg":"文件过大"}"""),
        MockResponse().setResponseCode(413).setBody("<html>Request Entity Too Large</html>"),
    ) {
        val api = AISGraph.api
        // Each expected pair matches one of the first five queued responses, in order. The
        // envelope with Success false gives its Status 4001 and Msg. The lowercase envelope with
        // no status gives 200 and msg. HTTP 500 gives its "message". The bare 404 and the HTML 502
        // fall back to the status code as text.
        listOf(4001 to "余额不足", 200 to "已下线", 500 to "服务繁忙", 404 to "404", 502 to "502").forEach { expected ->
            val error = fails<ApiException> { api.get("/x", accessToken = "t") }
            assertEquals(expected, error.code to error.message)
        }
        assertEquals("x", runBlocking { api.get("/x") }.asJsonObject["Id"].asString)
        assertTrue(runBlocking { api.get("/x") }.isJsonArray)
        // This call takes the response whose Response is null, and it must not throw.
        runBlocking { AISGraph.repository.deleteMemory("m1", "t") }
        // This call takes the envelope with Success true and no Response field, which is expected
        // to raise IOException.
        fails<IOException> { api.get("/x") }
        // Upload failures are expected as follows. Success false at HTTP 200 gives 200 and the
        // server's Msg. An HTML 413 gives 413 and a fixed upload-failed message.
        listOf(200 to "文件过大", 413 to "素材上传失败").forEach { expected ->
            val error = fails<ApiException> { AISGraph.repository.uploadReference(byteArrayOf(1), "a.png", "image/png", "t") }
            assertEquals(expected, error.code to error.message)
        }
    }

    @Test
    fun onlyPasswordLoginIsRetriedOnTheOtherGateway() {
        val closed = closedUrl()
        // The global gateway refuses connections and the CN gateway is the working stub.
        withGateways(closed, stub.baseUrl) {
            val email = "r${UUID.randomUUID().toString().take(8)}@ais.test"
            // Sending a code is not retried: it returns false, sets the network message, and the
            // stub issues no code.
            assertFalse(runBlocking { AISGraph.session.sendCode(email, "register") })
            assertEquals("网络连接中断，请检查网络后重试。", AISGraph.session.state.value.message)
            assertNull(stub.codeFor(email, "register"))
            // A raw get to the password-login path is not retried either, and the client stays on
            // the closed URL, so the fallback belongs to session.signIn and not to the path.
            fails<SocketException> { AISGraph.api.get("/api/ais/auth/email/password-login") }
            assertEquals(closed, AISGraph.api.baseUrl)

            // The sign-in succeeds on the other gateway and the client keeps that gateway, so the
            // later homeCopies call goes to the stub.
            assertTrue(runBlocking { AISGraph.session.signIn("demo@ais.test", "demo1234") })
            assertEquals("u-demo", stub.tokens[token])
            assertEquals(stub.baseUrl, AISGraph.api.baseUrl)
            assertTrue(runBlocking { AISGraph.repository.homeCopies() }.has("HeroTitle"))
        }
    }
}
