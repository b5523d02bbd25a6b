package ai.taldetia.consent

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * URLEncoder does form encoding; swapping "+" for "%20" and restoring "~" gives path-style
 * percent-encoding, e.g. "a b~" becomes "a%20b~".
 */
private fun urlEncode(value: String): String =
    URLEncoder.encode(value, "UTF-8")
        .replace("+", "%20")
        .replace("%7E", "~")

/**
 * The DPDP Guard server API.
 *
 * Authentication:
 *  - [getOrganization], [getNotices], [getNotice], [getBannerConfig] are **public**
 *    — they need neither an API key nor a bearer token.
 *  - [giveConsentAnonymous] is **public** too — it also takes no API key and no token.
 *  - [listDsrRequests], [createDsrRequest], the grievance, nomination and
 *    [linkAnonymousConsent] calls require an **end-user access token**, obtained
 *    via [brokerToken] (this call alone uses the [apiKey]). The token is stored on the client
 *    after [brokerToken] succeeds, or can be supplied up front via [accessToken].
 */
class TaldeTiaClient(
    baseUrl: String,
    /** The API key. Required for [brokerToken]. */
    private val apiKey: String? = null,
    accessToken: String? = null,
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val json: Json = defaultJson,
) {
    private val baseUrl: String = baseUrl.trimEnd('/')

    /**
     * Volatile because brokerToken may store a token on one coroutine's thread while other calls
     * read it on another; reads see the latest write without locking.
     */
    @Volatile
    private var accessToken: String? = accessToken

    /** Store an end-user access token for subsequent bearer-authenticated calls. */
    fun setAccessToken(token: String) {
        accessToken = token
    }

    // --- Public: organization, notices, banner config ------------------------------

    /** `GET /api/v1/org/{slug}` — public. */
    suspend fun getOrganization(slug: String): OrgSummary =
        get("/api/v1/org/${urlEncode(slug)}", OrgSummary.serializer(), AuthMode.NONE)

    /** `GET /api/v1/org/{orgId}/notices` — public. */
    suspend fun getNotices(orgId: String): NoticesResponse =
        get("/api/v1/org/${urlEncode(orgId)}/notices", NoticesResponse.serializer(), AuthMode.NONE)

    /** `GET /api/v1/notices/{noticeId}` — public. */
    suspend fun getNotice(noticeId: String): Notice =
        get("/api/v1/notices/${urlEncode(noticeId)}", Notice.serializer(), AuthMode.NONE)

    /** `GET /api/v1/org/{orgId}/banner-config` — public. */
    suspend fun getBannerConfig(orgId: String, domain: String? = null, appId: String? = null): BannerConfigResponse {
        // Only parameters that were given are sent; with neither, the query is empty and no "?" is
        // appended.
        val query = buildList {
            domain?.let { add("domain=${urlEncode(it)}") }
            appId?.let { add("appId=${urlEncode(it)}") }
        }.let { if (it.isEmpty()) "" else "?" + it.joinToString("&") }
        return get("/api/v1/org/${urlEncode(orgId)}/banner-config$query", BannerConfigResponse.serializer(), AuthMode.NONE)
    }

    // --- Auth: broker-token + anonymous consent ------------------------------------

    /**
     * `POST /api/v1/auth/broker-token` — mint an end-user access token, then store it on the
     * client. Requires the constructor [apiKey].
     */
    suspend fun brokerToken(externalId: String): BrokerTokenResponse {
        val response = post(
            "/api/v1/auth/broker-token",
            BrokerTokenRequestBody(externalId),
            BrokerTokenRequestBody.serializer(),
            BrokerTokenResponse.serializer(),
            AuthMode.API_KEY,
        )
        // Stored only after the request succeeds; a failed broker call throws first and leaves any
        // earlier token in place.
        accessToken = response.accessToken
        return response
    }

    /**
     * `POST /api/v1/link-anonymous-consent` — link consent recorded against an anonymous id
     * (for example with [giveConsentAnonymous]). Requires a bearer token.
     */
    suspend fun linkAnonymousConsent(anonymousId: String): LinkAnonymousConsentResponse =
        post(
            "/api/v1/link-anonymous-consent",
            LinkAnonymousConsentRequestBody(anonymousId),
            LinkAnonymousConsentRequestBody.serializer(),
            LinkAnonymousConsentResponse.serializer(),
            AuthMode.BEARER,
        )

    /**
     * `POST /api/v1/consents/anonymous` — record a consent for a visitor who is not an
     * authenticated user. **Public** (no API key, no token).
     */
    suspend fun giveConsentAnonymous(
        organizationId: String,
        noticeId: String,
        purpose: String,
        dataTypes: List<String>,
        anonymousId: String,
        idempotencyKey: String? = null,
    ): GiveConsentAnonymousResponse =
        post(
            "/api/v1/consents/anonymous",
            GiveConsentAnonymousRequestBody(organizationId, noticeId, purpose, dataTypes, anonymousId),
            GiveConsentAnonymousRequestBody.serializer(),
            GiveConsentAnonymousResponse.serializer(),
            AuthMode.NONE,
            idempotencyHeaders(idempotencyKey),
        )

    // --- End-user (bearer token): DSR requests ------------------------------------

    /** `GET /api/v1/dsr` — requires a bearer token. */
    suspend fun listDsrRequests(): DsrRequestsResponse =
        get("/api/v1/dsr", DsrRequestsResponse.serializer(), AuthMode.BEARER)

    /** `POST /api/v1/dsr` — requires a bearer token. */
    suspend fun createDsrRequest(
        organizationId: String,
        type: String,
        details: String? = null,
        idempotencyKey: String? = null,
    ): DsrRequest =
        post(
            "/api/v1/dsr",
            CreateDsrRequestBody(organizationId, type, details),
            CreateDsrRequestBody.serializer(),
            DsrRequest.serializer(),
            AuthMode.BEARER,
            headers = idempotencyHeaders(idempotencyKey),
        )

    // --- End-user (bearer token): grievances --------------------------------------

    /** `GET /api/v1/grievances` — requires a bearer token. */
    suspend fun listGrievances(): GrievancesResponse =
        get("/api/v1/grievances", GrievancesResponse.serializer(), AuthMode.BEARER)

    /** `POST /api/v1/grievances` — a data-principal grievance. Requires a bearer token. */
    suspend fun createGrievance(
        organizationId: String,
        subject: String,
        description: String,
        idempotencyKey: String? = null,
    ): Grievance =
        post(
            "/api/v1/grievances",
            CreateGrievanceRequestBody(organizationId, subject, description),
            CreateGrievanceRequestBody.serializer(),
            Grievance.serializer(),
            AuthMode.BEARER,
            headers = idempotencyHeaders(idempotencyKey),
        )

    // --- End-user (bearer token): nominations -------------------------------------

    /** `GET /api/v1/nomination` — requires a bearer token. May return null. */
    suspend fun getNomination(): Nomination? =
        get("/api/v1/nomination", Nomination.serializer().nullable, AuthMode.BEARER)

    /** `PUT /api/v1/nomination` — set the nominee. Requires a bearer token. */
    suspend fun upsertNomination(nomineeName: String, nomineeContact: String): Nomination =
        put(
            "/api/v1/nomination",
            UpsertNominationRequestBody(nomineeName, nomineeContact),
            UpsertNominationRequestBody.serializer(),
            Nomination.serializer(),
            AuthMode.BEARER,
        )

    /** `DELETE /api/v1/nomination` — revoke the nomination. Requires a bearer token. */
    suspend fun revokeNomination(): RevokeNominationResponse =
        delete("/api/v1/nomination", RevokeNominationResponse.serializer(), AuthMode.BEARER)

    // --- plumbing ------------------------------------------------------------------

    /** An Idempotency-Key header carrying the given key, or no headers when the key is null. */
    private fun idempotencyHeaders(idempotencyKey: String?): Map<String, String> =
        if (idempotencyKey != null) mapOf("Idempotency-Key" to idempotencyKey) else emptyMap()

    private enum class AuthMode { NONE, API_KEY, BEARER }

    private suspend fun <T> get(path: String, responseSerializer: KSerializer<T>, auth: AuthMode): T {
        val text = execute("GET", path, body = null, auth = auth, headers = emptyMap())
        // Decoding uses the client's Json, so with the default settings unknown response fields
        // are ignored.
        return json.decodeFromString(responseSerializer, text)
    }

    private suspend fun <T> delete(path: String, responseSerializer: KSerializer<T>, auth: AuthMode): T {
        val text = execute("DELETE", path, body = null, auth = auth, headers = emptyMap())
        return json.decodeFromString(responseSerializer, text)
    }

    private suspend fun <B, T> post(
        path: String,
        body: B,
        bodySerializer: KSerializer<B>,
        responseSerializer: KSerializer<T>,
        auth: AuthMode,
        headers: Map<String, String> = emptyMap(),
    ): T {
        // With explicitNulls off, a null optional field such as details is left out of the JSON
        // instead of being sent as null.
        val bodyJson = json.encodeToString(bodySerializer, body)
        val text = execute("POST", path, bodyJson, auth, headers)
        return json.decodeFromString(responseSerializer, text)
    }

    private suspend fun <B, T> put(
        path: String,
        body: B,
        bodySerializer: KSerializer<B>,
        responseSerializer: KSerializer<T>,
        auth: AuthMode,
        headers: Map<String, String> = emptyMap(),
    ): T {
        val bodyJson = json.encodeToString(bodySerializer, body)
        val text = execute("PUT", path, bodyJson, auth, headers)
        return json.decodeFromString(responseSerializer, text)
    }

    private suspend fun execute(
        method: String,
        path: String,
        body: String?,
        auth: AuthMode,
        headers: Map<String, String>,
    ): String {
        // OkHttp requires a non-null body for POST/PUT/PATCH, so an absent body is an empty one.
        val requestBody = body?.toRequestBody(JSON_MEDIA_TYPE)
        val builder = Request.Builder().url("$baseUrl$path")
        // Only these four verbs are accepted; any other string fails before a request is built.
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(requestBody ?: "".toRequestBody(JSON_MEDIA_TYPE))
            "PUT" -> builder.put(requestBody ?: "".toRequestBody(JSON_MEDIA_TYPE))
            "DELETE" -> if (requestBody != null) builder.delete(requestBody) else builder.delete()
            else -> throw IllegalArgumentException("Unsupported HTTP method: $method")
        }
        // header replaces rather than appends, so a caller-supplied header of the same name in the
        // loop below overrides this one.
        builder.header("Content-Type", "application/json")
        // Extra headers are applied after Content-Type but before auth, so an Authorization entry
        // here is replaced whenever auth is API_KEY or BEARER.
        headers.forEach { (name, value) -> builder.header(name, value) }

        when (auth) {
            AuthMode.NONE -> Unit
            AuthMode.API_KEY -> {
                // A missing key fails locally with IllegalStateException before any network
                // traffic, rather than sending an unauthenticated request.
                val key = apiKey
                    ?: error("TaldeTiaClient: this call requires `apiKey` to be set in the constructor.")
                // The API key travels in the same Authorization Bearer header as end-user tokens;
                // only the AuthMode decides which value is sent.
                builder.header("Authorization", "Bearer $key")
            }
            AuthMode.BEARER -> {
                // The token is read once per request, so a concurrent setAccessToken affects later
                // calls but never half of this one.
                val token = accessToken
                    ?: error(
                        "TaldeTiaClient: this call requires an access token — call brokerToken() first, " +
                            "or pass `accessToken` in the constructor.",
                    )
                builder.header("Authorization", "Bearer $token")
            }
        }

        val response = awaitCall(builder.build())
        // use closes the response on every path, including the throw for non-2xx, so the
        // connection is released even when the body is read only to build the error.
        return response.use { resp ->
            val text = resp.body?.string().orEmpty()
            // The body is read before the status check because the error parser needs it; a
            // missing body becomes an empty string, which parseError treats as blank.
            if (!resp.isSuccessful) {
                val (code, message) = parseError(text, resp.code)
                throw TaldeTiaApiException(code, message, resp.code)
            }
            text
        }
    }

    /** Bridge OkHttp's callback API into a suspending call, propagating cancellation. */
    internal suspend fun awaitCall(request: Request): Response = suspendCancellableCoroutine { cont ->
        val call = httpClient.newCall(request)
        // Registering the cancellation handler before enqueue means a coroutine cancelled at any
        // point after the call exists still reaches it; the handler receives the call so it can
        // act on that same request.
        cont.invokeOnCancellation(CallCancellingHandler(call))
        call.enqueue(ContinuationResumingCallback(cont))
    }

    private fun parseError(text: String, status: Int): Pair<String, String> {
        // An empty or whitespace body on a failed response still yields a code and message, so
        // callers always get a TaldeTiaApiException rather than a JSON parse failure.
        if (text.isBlank()) return "VALIDATION_ERROR" to "Request failed with status $status"
        // Any decode failure on an error body (HTML from a proxy, truncated JSON) falls back to
        // the generic pair instead of masking the HTTP status with a serialization exception.
        return try {
            val body = json.decodeFromString(ApiErrorBody.serializer(), text)
            (body.code ?: "VALIDATION_ERROR") to (body.error ?: "Request failed with status $status")
        } catch (e: Exception) {
            "VALIDATION_ERROR" to "Request failed with status $status"
        }
    }

    companion object {
        /** Lenient JSON: unknown keys ignored, null fields omitted on the wire. */
        val defaultJson: Json = Json {
            // Lets newer server fields arrive without breaking decoding of older response models.
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    }
}

/** Cancels the OkHttp [call] when the coroutine awaiting it is cancelled. */
private class CallCancellingHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}

/** Resumes [cont] with the call's [Response], or with the [IOException] when the call fails. */
private class ContinuationResumingCallback(
    private val cont: CancellableContinuation<Response>,
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        cont.resumeWith(Result.success(response))
    }

    override fun onFailure(call: Call, e: IOException) {
        cont.resumeWith(Result.failure(e))
    }
}
