package com.calvelia.p8.data

/**
 * Pull the redeem token out of whatever the QR contained.
 *
 *   - if the string is a URL/URI containing ?t= (or &t=), take that param
 *   - else if the whole string already looks like a bare token, use it as-is
 *   - else reject (returns null)
 *
 * A token is at least 16 characters from [A-Za-z0-9_-].
 */
object TokenParser {
    /**
     * Unanchored; the token stops at the first character outside the set, so later params are
     * dropped.
     */
    private val urlRe = Regex("""[?&]t=([A-Za-z0-9_\-]{16,})""")
    private val bareRe = Regex("""^[A-Za-z0-9_\-]{16,}$""")

    fun extract(raw: String): String? {
        // Strips wrapping quotes and spaces.
        val s = raw.trim().trim('"', '\'', ' ')
        urlRe.find(s)?.let { return it.groupValues[1] }
        if (bareRe.matches(s)) return s
        return null
    }
}
