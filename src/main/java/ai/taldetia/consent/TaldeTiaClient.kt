package ai.taldetia.consent

import java.net.URLEncoder

import okhttp3.MediaType.Companion.toMediaType

private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * URLEncoder does form encoding; swapping "+" for "%20" and restoring "~" gives path-style
 * percent-encoding, e.g. "a b~" becomes "a%20b~".
 */
private fun String.urlEncode(): String =
    URLEncoder.encode(this, "UTF-8")
        .replace("+", "%20")
        .replace("%7E", "~")
