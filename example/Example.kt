/*
 * Calls the client's methods in turn against a consent server, feeding each answer into the next
 * call. The slug gives the organization id, its first notice id gives the full notice, and that
 * notice's first purpose is used for an anonymous consent whose reply is then hashed. The closing
 * lookup of an unknown notice is expected to be refused.
 */
package ai.taldetia.consent.example

import ai.taldetia.consent.AuditHashInput
import ai.taldetia.consent.ConsentSource
import ai.taldetia.consent.TaldeTiaApiException
import ai.taldetia.consent.TaldeTiaClient
import ai.taldetia.consent.computeAuditHash
import kotlinx.coroutines.runBlocking

/**
 * Runs each job of the library once against a consent server and prints what it answers.
 * Arguments: base URL, API key, organization slug, external id, anonymous id, audit secret; the
 * defaults match stubs/seed.json and the stand-in's default port.
 */
fun main(args: Array<String>) = runBlocking<Unit> {
    val baseUrl = args.getOrElse(0) { "http://localhost:8080" }
    val apiKey = args.getOrElse(1) { "sk_test_acme" }
    val slug = args.getOrElse(2) { "acme" }
    val externalId = args.getOrElse(3) { "customer-1001" }
    val anonymousId = args.getOrElse(4) { "anon-42" }
    val auditSecret = args.getOrElse(5) { "audit-secret" }
    // The client gets only the API key here. brokerToken below supplies the access token that the
    // later DSR, grievance, nomination and link calls need.
    val client = TaldeTiaClient(baseUrl, apiKey)

    val org = client.getOrganization(slug).also { println("organization: $it") }
    val notices = client.getNotices(org.orgId).also { println("notices: $it") }
    val notice = client.getNotice(notices.notices.first().id).also { println("notice: $it") }
    println("banner: ${client.getBannerConfig(org.orgId)}")
    println("banner for shop.acme.example: ${client.getBannerConfig(org.orgId, domain = "shop.acme.example")}")

    val purpose = notice.itemized.first().purpose
    val consent = client.giveConsentAnonymous(org.orgId, notice.id, purpose, listOf("page_views"), anonymousId)
    println("anonymous consent: $consent")
    // dataTypes and givenAt are taken from the server's reply, so the hash covers what was
    // recorded. A source of ANONYMOUS hashes differently from a null source.
    val auditInput = AuditHashInput(
        org.orgId, notice.id, notice.version, purpose, consent.dataTypes, consent.givenAt, ConsentSource.ANONYMOUS,
    )
    println("audit hash: ${computeAuditHash(auditInput, auditSecret)}")

    println("token: ${client.brokerToken(externalId).accessToken}")
    println("linked: ${client.linkAnonymousConsent(anonymousId)}")
    println("DSR request: ${client.createDsrRequest(org.orgId, "access", details = "All data you hold on me")}")
    println("DSR requests: ${client.listDsrRequests()}")
    println("grievance: ${client.createGrievance(org.orgId, "Unwanted email", "I still get emails after opting out")}")
    println("grievances: ${client.listGrievances()}")
    println("nomination set: ${client.upsertNomination("Asha Rao", "asha@example.com")}")
    println("nomination: ${client.getNomination()}")
    println("nomination revoked: ${client.revokeNomination()}")

    // typedCode is null whenever the refusal's code is not one of ApiErrorCode's wire values.
    try {
        client.getNotice("no-such-notice")
    } catch (e: TaldeTiaApiException) {
        println("refused: code=${e.code} status=${e.status} typedCode=${e.typedCode}")
    }
}
