// A stand-in for the consent server, for running the library here: the endpoints that
// TaldeTiaClient calls, written from the client's code, with its state in memory.
package ai.taldetia.consent.stubs

import ai.taldetia.consent.ApiErrorBody
import ai.taldetia.consent.BannerConfigResponse
import ai.taldetia.consent.BrokerTokenRequestBody
import ai.taldetia.consent.BrokerTokenResponse
import ai.taldetia.consent.CreateDsrRequestBody
import ai.taldetia.consent.CreateGrievanceRequestBody
import ai.taldetia.consent.DsrRequest
import ai.taldetia.consent.DsrRequestsResponse
import ai.taldetia.consent.GiveConsentAnonymousRequestBody
import ai.taldetia.consent.GiveConsentAnonymousResponse
import ai.taldetia.consent.Grievance
import ai.taldetia.consent.GrievancesResponse
import ai.taldetia.consent.LinkAnonymousConsentRequestBody
import ai.taldetia.consent.LinkAnonymousConsentResponse
import ai.taldetia.consent.Nomination
import ai.taldetia.consent.NoticesResponse
import ai.taldetia.consent.ReconsentTarget
import ai.taldetia.consent.RevokeNominationResponse
import ai.taldetia.consent.TaldeTiaClient
import ai.taldetia.consent.UpsertNominationRequestBody
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString

private const val THIRTY_DAYS_MS = 30L * 24 * 60 * 60 * 1000

/** Starts the stand-in on localhost, port from the first argument (default 8080). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    val seed = TaldeTiaClient.defaultJson.decodeFromString(StubSeed.serializer(), File("stubs/seed.json").readText())
    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    server.createContext("/", ConsentServerStub(seed)::handle)
    server.start()
    println("Consent server stand-in listening on http://localhost:$port")
}

/**
 * The stand-in consent server: serves `/api/v1` from [seed], keeping what callers record in
 * memory. Requests are handled one at a time on the server's dispatcher thread.
 */
class ConsentServerStub(private val seed: StubSeed) {
    /** A refused call: its HTTP status, and a code from ERROR_CATALOG with its message. */
    class Refusal(val status: Int, val code: String, message: String) : Exception(message)

    private val json = TaldeTiaClient.defaultJson
    private val noticesById = seed.notices.associateBy { it.id }
    private val anonymousConsents = seed.anonymousConsents.toMutableList()
    private val linkedConsents = mutableMapOf<String, MutableList<StubSeed.AnonymousConsent>>()
    private val tokens = mutableMapOf<String, Pair<String, String>>()
    private val dsrRequests = mutableMapOf<String, MutableList<DsrRequest>>()
    private val grievances = mutableMapOf<String, MutableList<Grievance>>()
    private val nominations = mutableMapOf<String, Nomination>()
    private val idempotent = mutableMapOf<String, Pair<Int, String>>()

    /** Answers one exchange; a key seen before on the same endpoint gets the first answer again. */
    fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val key = exchange.requestHeaders.getFirst("Idempotency-Key")?.let { "$method $path $it" }
        val (status, body) = key?.let { idempotent[it] } ?: try {
            200 to route(exchange, method, path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") })
        } catch (e: Refusal) {
            e.status to json.encodeToString(ApiErrorBody.serializer(), ApiErrorBody(e.code, e.message))
        }.also { answer -> key?.let { idempotent[it] = answer } }
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, method: String, segments: List<String>): String {
        if (segments.size < 3 || segments[0] != "api" || segments[1] != "v1") throw notFound()
        val rest = segments.drop(2)
        return when {
            method == "GET" && rest.size == 2 && rest[0] == "org" ->
                encode(seed.organizations.firstOrNull { it.slug == rest[1] } ?: throw notFound())
            method == "GET" && rest.size == 3 && rest[0] == "org" && rest[2] == "notices" ->
                encode(NoticesResponse(seed.notices.filter { it.organizationId == rest[1] && it.status == "published" }))
            method == "GET" && rest.size == 2 && rest[0] == "notices" ->
                encode(noticesById[rest[1]] ?: throw notFound())
            method == "GET" && rest.size == 3 && rest[0] == "org" && rest[2] == "banner-config" ->
                encode(bannerConfig(rest[1], query(exchange)))
            method == "POST" && rest == listOf("auth", "broker-token") ->
                encode(brokerToken(exchange))
            method == "POST" && rest == listOf("consents", "anonymous") ->
                encode(giveConsentAnonymous(decode(exchange, GiveConsentAnonymousRequestBody.serializer())))
            else -> routeUser(exchange, method, rest, userOf(exchange))
        }
    }

    private fun routeUser(exchange: HttpExchange, method: String, rest: List<String>, user: Pair<String, String>): String {
        val userKey = "${user.first}/${user.second}"
        return when ("$method ${rest.joinToString("/")}") {
            "POST link-anonymous-consent" ->
                encode(link(user.first, userKey, decode(exchange, LinkAnonymousConsentRequestBody.serializer()).anonymousId))
            "GET dsr" -> encode(DsrRequestsResponse(dsrRequests[userKey].orEmpty()))
            "POST dsr" -> {
                val body = decode(exchange, CreateDsrRequestBody.serializer())
                requireOrg(user, body.organizationId)
                requireFilled("type" to body.type)
                val request = DsrRequest(newId(), body.type, "open", System.currentTimeMillis() + THIRTY_DAYS_MS, body.details)
                dsrRequests.getOrPut(userKey) { mutableListOf() }.add(request)
                encode(request)
            }
            "GET grievances" -> encode(GrievancesResponse(grievances[userKey].orEmpty()))
            "POST grievances" -> {
                val body = decode(exchange, CreateGrievanceRequestBody.serializer())
                requireOrg(user, body.organizationId)
                requireFilled("subject" to body.subject, "description" to body.description)
                val grievance = Grievance(newId(), body.subject, body.description, "open", System.currentTimeMillis() + THIRTY_DAYS_MS)
                grievances.getOrPut(userKey) { mutableListOf() }.add(grievance)
                encode(grievance)
            }
            "GET nomination" -> encode<Nomination?>(nominations[userKey])
            "PUT nomination" -> {
                val body = decode(exchange, UpsertNominationRequestBody.serializer())
                requireFilled("nomineeName" to body.nomineeName, "nomineeContact" to body.nomineeContact)
                val id = nominations[userKey]?.nominationId ?: newId()
                encode(Nomination(id, body.nomineeName, body.nomineeContact, "active").also { nominations[userKey] = it })
            }
            "DELETE nomination" -> encode(RevokeNominationResponse(nominations.remove(userKey) != null))
            else -> throw notFound()
        }
    }

    private fun bannerConfig(orgId: String, query: Map<String, String>): BannerConfigResponse {
        val entries = seed.banners.filter { it.organizationId == orgId }
        val entry = entries.firstOrNull { it.domain == query["domain"] && it.appId == query["appId"] }
            ?: entries.firstOrNull { it.domain == null && it.appId == null }
            ?: throw notFound()
        return BannerConfigResponse(orgId, entry.noticeIds.mapNotNull(noticesById::get))
    }

    private fun brokerToken(exchange: HttpExchange): BrokerTokenResponse {
        val orgId = seed.apiKeys[bearer(exchange)] ?: throw Refusal(401, "UNAUTHORIZED", "Unknown API key")
        val body = decode(exchange, BrokerTokenRequestBody.serializer())
        requireFilled("externalId" to body.externalId)
        val token = UUID.randomUUID().toString()
        tokens[token] = orgId to body.externalId
        return BrokerTokenResponse(token)
    }

    private fun giveConsentAnonymous(body: GiveConsentAnonymousRequestBody): GiveConsentAnonymousResponse {
        val notice = noticesById[body.noticeId] ?: throw notFound()
        if (notice.status != "published") throw Refusal(409, "NOTICE_NOT_PUBLISHED", "Notice ${notice.id} is not published")
        if (notice.itemized.none { it.purpose == body.purpose }) {
            throw Refusal(400, "VALIDATION_ERROR", "Unknown purpose for notice ${notice.id}: ${body.purpose}")
        }
        val givenAt = System.currentTimeMillis()
        anonymousConsents += StubSeed.AnonymousConsent(
            body.anonymousId, body.organizationId, notice.id, notice.version, body.purpose, body.dataTypes, givenAt,
        )
        return GiveConsentAnonymousResponse(newId(), body.purpose, body.dataTypes, givenAt)
    }

    private fun link(orgId: String, userKey: String, anonymousId: String): LinkAnonymousConsentResponse {
        val moved = anonymousConsents.filter { it.anonymousId == anonymousId && it.organizationId == orgId }
        anonymousConsents.removeAll(moved)
        linkedConsents.getOrPut(userKey) { mutableListOf() }.addAll(moved)
        val needsReconsent = moved
            .filter { it.noticeVersion < (noticesById[it.noticeId]?.version ?: 0) }
            .map { ReconsentTarget(it.noticeId, it.purpose) }
        return LinkAnonymousConsentResponse(moved.size, needsReconsent)
    }

    private fun userOf(exchange: HttpExchange): Pair<String, String> =
        tokens[bearer(exchange)] ?: throw Refusal(401, "UNAUTHORIZED", "Missing or unknown access token")

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun requireOrg(user: Pair<String, String>, organizationId: String) {
        if (organizationId != user.first) {
            throw Refusal(403, "NOT_ASSOCIATED_WITH_ORG", "Not associated with organization $organizationId")
        }
    }

    private fun requireFilled(vararg fields: Pair<String, String>) {
        fields.firstOrNull { it.second.isBlank() }?.let { throw Refusal(400, "VALIDATION_ERROR", "${it.first} is required") }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (name, value) = it.split('=', limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun <T> decode(exchange: HttpExchange, serializer: KSerializer<T>): T =
        try {
            json.decodeFromString(serializer, exchange.requestBody.readBytes().decodeToString())
        } catch (e: IllegalArgumentException) {
            throw Refusal(400, "VALIDATION_ERROR", "Malformed request body")
        }

    private inline fun <reified T> encode(value: T): String = json.encodeToString(value)

    private fun notFound() = Refusal(404, "NOT_FOUND", "Not found")

    private fun newId() = UUID.randomUUID().toString()
}
