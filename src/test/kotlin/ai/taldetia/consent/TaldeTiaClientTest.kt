/*
 * Drives TaldeTiaClient against a MockWebServer. Each test queues canned replies with reply, makes
 * calls, then checks each recorded request in order with taken: method, exact raw path and query,
 * and the Authorization header or its absence. Replies and requests are both first in, first out,
 * so each reply must be queued before the call that consumes it, and every request must be taken
 * or drained before the next check. Credentials are chosen per test, which shows which calls send
 * the API key, which send the access token and which send nothing.
 */
package ai.taldetia.consent

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Jobs 1 to 11 through [TaldeTiaClient] against a [MockWebServer], and the rules they rest on. */
class TaldeTiaClientTest {
    /**
     * JUnit 5 builds a new test instance for each test, so each test gets its own server, which
     * url() starts and stop() shuts down.
     */
    private val server = MockWebServer()

    @AfterEach
    fun stop() = server.shutdown()

    /**
     * The server root ends in a slash, and the asserted paths show that the client adds /api/v1
     * itself.
     */
    private fun client(apiKey: String? = null, token: String? = null) =
        TaldeTiaClient(server.url("/").toString(), apiKey, token)

    private fun reply(body: String, status: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    /**
     * authorization defaults to null, so a check without it asserts that no Authorization header
     * was sent at all.
     */
    private fun taken(method: String, path: String, authorization: String? = null): RecordedRequest =
        server.takeRequest().also {
            assertEquals(method, it.method)
            assertEquals(path, it.path)
            assertEquals(authorization, it.getHeader("Authorization"))
        }

    /**
     * The id arrives as "_id" and is read back as Notice.id.
     */
    private val noticeJson =
        """{"_id":"n1","organizationId":"o1","version":2,"itemized":[{"purpose":"ads","personalDataDescription":"d"}],"status":"published"}"""

    @Test
    fun `public reads percent-encode path segments and send no credentials`() = runBlocking<Unit> {
        // Both credentials are set, yet these public reads must each carry no Authorization
        // header.
        val client = client(apiKey = "key", token = "tok")
        reply("""{"orgId":"o1","name":"Acme","slug":"a b~"}""")
        assertEquals(OrgSummary("o1", "Acme", "a b~"), client.getOrganization("a b~"))
        // The space is percent-encoded while "~", an unreserved character, stays literal.
        taken("GET", "/api/v1/org/a%20b~")

        reply("""{"notices":[$noticeJson]}""")
        assertEquals(listOf("n1"), client.getNotices("o/1").notices.map { it.id })
        // A slash inside an id becomes %2F, keeping the id a single path segment.
        taken("GET", "/api/v1/org/o%2F1/notices")

        reply(noticeJson)
        assertEquals("ads", client.getNotice("n1").itemized.single().purpose)
        taken("GET", "/api/v1/notices/n1")
    }

    @Test
    fun `banner config query holds only the parameters given`() = runBlocking<Unit> {
        val client = client()
        repeat(3) { reply("""{"organizationId":"o1","notices":[$noticeJson]}""") }
        assertEquals(listOf("n1"), client.getBannerConfig("o1").notices.map { it.id })
        taken("GET", "/api/v1/org/o1/banner-config")
        client.getBannerConfig("o1", domain = "shop.example")
        taken("GET", "/api/v1/org/o1/banner-config?domain=shop.example")
        client.getBannerConfig("o1", domain = "a b", appId = "app&1")
        // Parameters appear in the order domain then appId. The space becomes %20 rather than "+",
        // and "&" becomes %26 so it cannot split the query.
        taken("GET", "/api/v1/org/o1/banner-config?domain=a%20b&appId=app%261")
    }

    @Test
    fun `broker token uses the API key, and its token then authorizes bearer calls`() = runBlocking<Unit> {
        val client = client(apiKey = "key")
        reply("""{"accessToken":"tok-1"}""")
        assertEquals("tok-1", client.brokerToken("user-1").accessToken)
        // brokerToken sends the API key as a bearer token, with the external id as the JSON body.
        assertEquals("""{"externalId":"user-1"}""", taken("POST", "/api/v1/auth/broker-token", "Bearer key").body.readUtf8())

        // This refused call must not replace tok-1: the DSR listing below still authorizes with
        // it.
        reply("""{"code":"UNAUTHORIZED","error":"bad key"}""", 401)
        assertThrows<TaldeTiaApiException> { client.brokerToken("user-2") }
        // Drains the refused request so that the next taken reads the listing call.
        server.takeRequest()
        reply("""{"requests":[]}""")
        client.listDsrRequests()
        taken("GET", "/api/v1/dsr", "Bearer tok-1")

        // setAccessToken replaces the token obtained from brokerToken for every later bearer call.
        client.setAccessToken("tok-2")
        reply("""{"linkedCount":2,"needsReconsent":[{"noticeId":"n1","purpose":"ads"}]}""")
        assertEquals(
            LinkAnonymousConsentResponse(2, listOf(ReconsentTarget("n1", "ads"))),
            client.linkAnonymousConsent("anon-1"),
        )
        val link = taken("POST", "/api/v1/link-anonymous-consent", "Bearer tok-2")
        assertEquals("""{"anonymousId":"anon-1"}""", link.body.readUtf8())
    }

    @Test
    fun `anonymous consent is public and sends the Idempotency-Key when given`() = runBlocking<Unit> {
        reply("""{"consentId":"c1","purpose":"ads","dataTypes":["email"],"givenAt":1700000000000}""")
        // A token is set, but this call still sends no Authorization header. The last argument
        // becomes the Idempotency-Key header.
        val consent = client(token = "tok").giveConsentAnonymous("o1", "n1", "ads", listOf("email"), "anon-1", "idem-1")
        assertEquals(GiveConsentAnonymousResponse("c1", "ads", listOf("email"), 1700000000000), consent)
        val request = taken("POST", "/api/v1/consents/anonymous")
        assertEquals("idem-1", request.getHeader("Idempotency-Key"))
        assertEquals(
            """{"organizationId":"o1","noticeId":"n1","purpose":"ads","dataTypes":["email"],"anonymousId":"anon-1"}""",
            request.body.readUtf8(),
        )
    }

    @Test
    fun `DSR requests are filed without a null details or an absent key, and listed`() = runBlocking<Unit> {
        val client = client(token = "tok")
        reply("""{"requestId":"r1","type":"erasure","status":"open","dueAt":5}""")
        assertEquals(DsrRequest("r1", "erasure", "open", 5), client.createDsrRequest("o1", "erasure"))
        val request = taken("POST", "/api/v1/dsr", "Bearer tok")
        // A null details field is left out of the body rather than written as null. Without a key,
        // no Idempotency-Key header is sent.
        assertEquals("""{"organizationId":"o1","type":"erasure"}""", request.body.readUtf8())
        assertNull(request.getHeader("Idempotency-Key"))

        reply("""{"requests":[{"requestId":"r1","type":"erasure","status":"open"}]}""")
        assertEquals(listOf("r1"), client.listDsrRequests().requests.map { it.requestId })
        taken("GET", "/api/v1/dsr", "Bearer tok")
    }

    @Test
    fun `grievances are filed and listed`() = runBlocking<Unit> {
        val client = client(token = "tok")
        val grievanceJson = """{"grievanceId":"g1","subject":"s","description":"d","status":"open","dueAt":9}"""
        reply(grievanceJson)
        // The fourth argument is the idempotency key and never appears in the JSON body.
        assertEquals(Grievance("g1", "s", "d", "open", 9), client.createGrievance("o1", "s", "d", "idem-2"))
        val request = taken("POST", "/api/v1/grievances", "Bearer tok")
        assertEquals("idem-2", request.getHeader("Idempotency-Key"))
        assertEquals("""{"organizationId":"o1","subject":"s","description":"d"}""", request.body.readUtf8())

        reply("""{"grievances":[$grievanceJson]}""")
        assertEquals(listOf("g1"), client.listGrievances().grievances.map { it.grievanceId })
        taken("GET", "/api/v1/grievances", "Bearer tok")
    }

    @Test
    fun `nomination is read as null when none, set and revoked`() = runBlocking<Unit> {
        val client = client(token = "tok")
        // A literal null body decodes to no nomination rather than failing.
        reply("null")
        assertNull(client.getNomination())
        taken("GET", "/api/v1/nomination", "Bearer tok")

        reply("""{"nominationId":"m1","nomineeName":"Asha","nomineeContact":"a@x","status":"active"}""")
        assertEquals(Nomination("m1", "Asha", "a@x", "active"), client.upsertNomination("Asha", "a@x"))
        // Reading, setting and revoking all use the same path and differ only by method.
        val put = taken("PUT", "/api/v1/nomination", "Bearer tok")
        assertEquals("""{"nomineeName":"Asha","nomineeContact":"a@x"}""", put.body.readUtf8())

        reply("""{"revoked":true}""")
        assertEquals(true, client.revokeNomination().revoked)
        taken("DELETE", "/api/v1/nomination", "Bearer tok")
    }

    @Test
    fun `refused calls throw TaldeTiaApiException with a code even from a blank or non-JSON body`() = runBlocking<Unit> {
        val client = client()
        reply("""{"code":"NOT_FOUND","error":"No such notice"}""", 404)
        val known = assertThrows<TaldeTiaApiException> { client.getNotice("x") }
        // The message comes from the body's "error" field and the status from the HTTP response.
        assertEquals(listOf("NOT_FOUND", "No such notice", 404), listOf(known.code, known.message, known.status))
        assertEquals(ApiErrorCode.NOT_FOUND, known.typedCode)

        reply("""{"code":"TEAPOT","error":"short and stout"}""", 418)
        // A code outside the catalog is kept as code, with typedCode null instead of an error.
        assertNull(assertThrows<TaldeTiaApiException> { client.getNotice("x") }.typedCode)

        // Both a blank body and non-JSON text fall back to VALIDATION_ERROR, with a message built
        // from the status, for example 502.
        for (body in listOf(" ", "<html>Bad gateway</html>")) {
            reply(body, 502)
            val fallback = assertThrows<TaldeTiaApiException> { client.getNotice("x") }
            assertEquals(listOf("VALIDATION_ERROR", "Request failed with status 502", 502), listOf(fallback.code, fallback.message, fallback.status))
        }
    }

    @Test
    fun `a call missing its API key or token fails before any request is sent`() = runBlocking<Unit> {
        val client = client()
        // brokerToken without an API key and getNomination without a token both throw
        // IllegalStateException. A requestCount of 0 proves that neither reached the server.
        assertThrows<IllegalStateException> { client.brokerToken("user-1") }
        assertThrows<IllegalStateException> { client.getNomination() }
        assertEquals(0, server.requestCount)
    }
}
