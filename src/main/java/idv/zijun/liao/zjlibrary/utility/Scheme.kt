package idv.zijun.liao.zjlibrary.utility

import android.util.Base64

/**
 * The text formats that [encode], [decode] and [validate] know.
 */
enum class Scheme {
    /** Base64 of the UTF-8 bytes of a text, on one line without wrapping. */
    BASE64,
    /** A dotted IPv4 address such as 192.168.1.20 (decode and encode leave it as it is). */
    IPV4
}

/**
 * Groups of four, then an optional padded last group. The empty string matches too, hence the
 * isNotEmpty in validate.
 */
private val base64Pattern =
    Regex("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$")

/**
 * Each part is 250–255, 200–249, 100–199 or 0–99 with no leading zero, so "01" and "256" fail.
 */
private val ipv4Pattern =
    Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")

/**
 * Encodes this text in [scheme]: for [Scheme.BASE64], the Base64 of its UTF-8 bytes with no line
 * breaks ("{}" gives "e30=").
 */
fun String.encode(scheme: Scheme): String {
    return when (scheme) {
        Scheme.BASE64 -> Base64.encodeToString(toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        Scheme.IPV4 -> this
    }
}

/**
 * Decodes this text from [scheme]: for [Scheme.BASE64], the UTF-8 text of the decoded bytes.
 * Throws IllegalArgumentException on a text that is not Base64, so check it with [validate] first.
 */
fun String.decode(scheme: Scheme): String {
    return when (scheme) {
        // NO_WRAP matches encode. Bytes that are not valid UTF-8 become replacement characters
        // instead of throwing.
        Scheme.BASE64 -> String(Base64.decode(this, Base64.NO_WRAP), Charsets.UTF_8)
        Scheme.IPV4 -> this
    }
}

/**
 * True when this text is well formed in [scheme].
 *
 * [Scheme.BASE64]: not empty, only the Base64 alphabet (A–Z, a–z, 0–9, +, /), a length that is a
 * multiple of 4 and "=" padding only at the end; "e30=" is valid, the plain greeting
 * "TtRainbowFan#Ver.1.3.905!PC!" is not.
 * [Scheme.IPV4]: four dot-separated decimal parts 0–255 without leading zeros ("192.168.0.1").
 */
fun String.validate(scheme: Scheme): Boolean {
    return when (scheme) {
        Scheme.BASE64 -> isNotEmpty() && base64Pattern.matches(this)
        Scheme.IPV4 -> ipv4Pattern.matches(this)
    }
}
