/*
 * Turns a byte array into dated EUR rate snapshots in three stages: strict UTF-8 decoding, a small
 * hand-written XML scanner that builds an Element tree, and a pass that checks every dated Cube
 * group and its currency/rate leaves. parse is a thin wrapper over parseDays that requires exactly
 * one day. XmlReader keeps a single cursor and an element counter shared by all its private
 * methods, and neither is reset, so each reader reads one document. Every rejection anywhere here
 * surfaces as Invalid with a short reason.
 */
package com.dorlarex.calculator.core

import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.time.LocalDate
import java.time.format.DateTimeParseException

/**
 * Parses the ECB eurofxref XML feeds, always EUR-based: one Envelope tree
 * containing dated Cube groups of currency/rate leaves. The scanner refuses
 * DTDs, entities, CDATA, processing instructions and unexpected elements, and
 * bounds size, depth and element count.
 *
 * Throws [Invalid] with a short reason.
 */
object EcbParser {
    /**
     * Both the scanner and the rate checks throw only this type, and EcbHistoryZip throws it too.
     */
    class Invalid(message: String) : Exception(message)

    /**
     * Checked on the raw bytes before decoding: 1,048,576 bytes.
     */
    const val MAX_BYTES = 1 shl 20
    /**
     * Counts every element in the document, leaves included, not just the currencies of one day.
     */
    const val MAX_ELEMENTS = 2_000
    /**
     * The root is depth 0, so elements may nest at depths 0 to 15.
     */
    const val MAX_DEPTH = 16
    const val MAX_CURRENCIES = 200

    /**
     * Allows 1 to 9 integer digits and an optional fraction of 1 to 12 digits, with no sign or
     * exponent. "1.0865" passes, while "1e3", "-1" and ".5" fail before BigDecimal sees them.
     */
    private val RATE = Regex("""[0-9]{1,9}(\.[0-9]{1,12})?""")
    private val CODE = Regex("""[A-Z]{3}""")
    /**
     * Only checks the shape; LocalDate.parse below still rejects a day such as 2024-02-30.
     */
    private val DATE = Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}""")

    /** Parses a feed that carries exactly one day. */
    fun parse(bytes: ByteArray, today: LocalDate, fetchedAtMillis: Long): RateSnapshot {
        // parseDays either throws or returns at least one day, so single() cannot fail once the
        // size check has passed.
        val days = parseDays(bytes, today, fetchedAtMillis)
        if (days.size > 1) throw Invalid("More than one rate date in the feed")
        return days.single()
    }

    /** Every day a document carries, oldest first. */
    fun parseDays(bytes: ByteArray, today: LocalDate, fetchedAtMillis: Long): List<RateSnapshot> {
        if (bytes.size > MAX_BYTES) throw Invalid("Feed too large")
        val text = try {
            // REPORT makes bad byte sequences throw instead of becoming U+FFFD. A leading
            // byte-order mark survives decoding and is skipped by document().
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: CharacterCodingException) {
            throw Invalid("Feed is not UTF-8")
        }

        val root = XmlReader(text).document()
        // local drops any prefix, so "gesmes:Envelope" is accepted.
        if (root.local != "Envelope") throw Invalid("Not an ECB rates feed")
        val dateGroups = ArrayList<XmlReader.Element>()
        // walk visits the root and then every descendant in document order. Any Cube with a time
        // attribute counts as a day, and the outer Cube without one is passed over.
        root.walk { if (it.local == "Cube" && it.attrs.containsKey("time")) dateGroups += it }
        if (dateGroups.isEmpty()) throw Invalid("No rate date in the feed")

        val days = ArrayList<RateSnapshot>()
        val seenDays = HashSet<LocalDate>()
        for (group in dateGroups) {
            // getValue cannot miss here, because the filter above required the key.
            val dateText = group.attrs.getValue("time")
            if (!DATE.matches(dateText)) throw Invalid("Bad rate date: $dateText")
            val asOn = try {
                LocalDate.parse(dateText)
            } catch (e: DateTimeParseException) {
                throw Invalid("Bad rate date: $dateText")
            }
            if (asOn.isAfter(today)) throw Invalid("Rate date is in the future: $dateText")
            // add returns false for a date already seen, so a repeated day fails the whole feed.
            if (!seenDays.add(asOn)) throw Invalid("$dateText listed twice")

            val rates = LinkedHashMap<String, BigDecimal>()
            // Every child of a dated group must be a Cube leaf. The checks run in order: currency
            // present, rate present, code shape, not EUR, not a repeat, rate shape, above zero.
            for (leaf in group.children) {
                if (leaf.local != "Cube") throw Invalid("Unexpected element: ${leaf.name}")
                val code = leaf.attrs["currency"] ?: throw Invalid("A rate has no currency")
                val text = leaf.attrs["rate"] ?: throw Invalid("No rate for $code")
                if (!CODE.matches(code)) throw Invalid("Bad currency code: $code")
                if (code == "EUR") throw Invalid("EUR listed against itself")
                if (rates.containsKey(code)) throw Invalid("$code listed twice")
                if (!RATE.matches(text)) throw Invalid("Bad rate for $code: $text")
                val rate = BigDecimal(text)
                // RATE still lets "0" and "0.000" through, so this test is what rejects a zero
                // rate.
                if (rate.signum() <= 0) throw Invalid("Rate for $code is not above 0")
                rates[code] = rate
            }
            if (rates.isEmpty()) throw Invalid("No rates in the feed")
            // Checked only after the day is built. MAX_ELEMENTS already caps how many leaves can
            // reach this point.
            if (rates.size > MAX_CURRENCIES) throw Invalid("Too many currencies")
            days += RateSnapshot(asOn, rates, fetchedAtMillis, "ECB")
        }
        // Dates are unique, so the order is fully fixed: groups for 2024-03-02 then 2024-03-01
        // come out as 03-01, 03-02.
        return days.sortedBy { it.date }
    }

    /**
     * i is the read position in s, and count is the number of elements opened so far.
     */
    class XmlReader(private val s: String) {
        private var i = 0
        private var count = 0

        class Element(val name: String, val attrs: Map<String, String>) {
            val children = ArrayList<Element>()
            /**
             * The part after the first colon, or the whole name when there is no colon.
             */
            val local: String get() = name.substringAfter(':')
            /**
             * Recursion depth is bounded because the tree itself never exceeds MAX_DEPTH.
             */
            fun walk(f: (Element) -> kotlin.Unit) {
                f(this)
                for (child in children) child.walk(f)
            }
        }

        fun document(): Element {
            // Starts the cursor past a byte-order mark.
            if (s.startsWith("\uFEFF")) i = 1
            // Only the encoding pseudo-attribute is read. A declaration with no encoding is
            // accepted, and any encoding other than UTF-8 is refused.
            if (s.startsWith("<?xml", i)) {
                val end = s.indexOf("?>", i)
                if (end < 0) throw Invalid("Malformed XML declaration")
                val decl = s.substring(i, end)
                val encoding = Regex("""encoding\s*=\s*['"]([^'"]+)['"]""").find(decl)?.groupValues?.get(1)
                if (encoding != null && !encoding.equals("UTF-8", ignoreCase = true)) {
                    throw Invalid("Feed is not UTF-8")
                }
                // Moves past the two characters of "?>".
                i = end + 2
            }
            // Whitespace and comments may come before and after the root, but nothing else.
            misc()
            if (i >= s.length || s[i] != '<') throw Invalid("Malformed XML: no root element")
            val root = element(0)
            misc()
            // Rejects a second root or stray text after the root.
            if (i < s.length) throw Invalid("Malformed XML: content after the root element")
            return root
        }

        private fun misc() {
            while (i < s.length) {
                when {
                    s[i].isWhitespace() -> i++
                    s.startsWith("<!--", i) -> comment()
                    s.startsWith("<!", i) -> forbidden()
                    s.startsWith("<?", i) -> throw Invalid("Processing instructions are not allowed")
                    else -> return
                }
            }
        }

        /**
         * Returns Nothing because every branch throws. It only picks the message for a "<!"
         * construct that is not a comment.
         */
        private fun forbidden(): Nothing = when {
            s.startsWith("<!DOCTYPE", i) -> throw Invalid("DTDs are not allowed")
            s.startsWith("<!ENTITY", i) -> throw Invalid("Entities are not allowed")
            s.startsWith("<![CDATA[", i) -> throw Invalid("CDATA is not allowed")
            else -> throw Invalid("Malformed XML")
        }

        private fun comment() {
            // The search starts after "<!--", so "<!-->" is not taken as a closed comment.
            val end = s.indexOf("-->", i + 4)
            if (end < 0) throw Invalid("Malformed XML: open comment")
            i = end + 3
        }

        /**
         * The first character must be a letter, "_" or ":", and later characters may also be
         * digits, ".", or "-". An empty name or one starting with a digit is refused.
         */
        private fun nameAt(): String {
            val start = i
            if (i >= s.length || (!s[i].isLetter() && s[i] != '_' && s[i] != ':')) {
                throw Invalid("Malformed XML: bad name")
            }
            while (i < s.length && (s[i].isLetterOrDigit() || s[i] in "_:.-")) i++
            return s.substring(start, i)
        }

        private fun skipSpace() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        /**
         * Expects the cursor on '<'. Depth is checked before the element is counted.
         */
        private fun element(depth: Int): Element {
            if (depth >= MAX_DEPTH) throw Invalid("Malformed XML: too deep")
            if (++count > MAX_ELEMENTS) throw Invalid("Feed too large")
            i++
            val name = nameAt()
            val attrs = LinkedHashMap<String, String>()
            while (true) {
                skipSpace()
                if (i >= s.length) throw Invalid("Malformed XML: open tag")
                if (s.startsWith("/>", i)) {
                    i += 2
                    return Element(name, attrs)
                }
                if (s[i] == '>') {
                    i++
                    break
                }
                val attr = nameAt()
                skipSpace()
                if (i >= s.length || s[i] != '=') throw Invalid("Malformed XML: attribute $attr")
                i++
                skipSpace()
                if (i >= s.length || (s[i] != '"' && s[i] != '\'')) {
                    throw Invalid("Malformed XML: attribute $attr")
                }
                val quote = s[i++]
                val end = s.indexOf(quote, i)
                if (end < 0) throw Invalid("Malformed XML: attribute $attr")
                val value = s.substring(i, end)
                // A '<' inside an attribute value is refused, while '>' is allowed.
                if (value.contains('<')) throw Invalid("Malformed XML: attribute $attr")
                // Duplicates are compared by the raw name, prefix included.
                if (attrs.containsKey(attr)) throw Invalid("Malformed XML: attribute $attr twice")
                attrs[attr] = unescape(value)
                i = end + 1
            }

            val element = Element(name, attrs)
            while (true) {
                if (i >= s.length) throw Invalid("Malformed XML: $name not closed")
                when {
                    s.startsWith("</", i) -> {
                        i += 2
                        val close = nameAt()
                        skipSpace()
                        // The closing name must equal the opening name exactly, prefix included.
                        // Whitespace is allowed before '>'.
                        if (close != name || i >= s.length || s[i] != '>') {
                            throw Invalid("Malformed XML: $name closed as $close")
                        }
                        i++
                        return element
                    }
                    s.startsWith("<!--", i) -> comment()
                    s.startsWith("<!", i) -> forbidden()
                    s.startsWith("<?", i) -> throw Invalid("Processing instructions are not allowed")
                    // Any other '<' opens a child one level deeper.
                    s[i] == '<' -> element.children += element(depth + 1)
                    else -> {
                        // Text content is only checked for valid references, not kept.
                        val end = s.indexOf('<', i).let { if (it < 0) s.length else it }
                        // The result is discarded. The call is made only so that a bad reference
                        // throws.
                        unescape(s.substring(i, end))
                        i = end
                    }
                }
            }
        }

        /**
         * Returns raw unchanged when it holds no '&'. Otherwise it copies characters across and
         * replaces each reference.
         */
        private fun unescape(raw: String): String {
            if ('&' !in raw) return raw
            val out = StringBuilder()
            var p = 0
            while (p < raw.length) {
                val ch = raw[p]
                if (ch != '&') {
                    out.append(ch)
                    p++
                    continue
                }
                val end = raw.indexOf(';', p)
                // From the & to the ; may be at most 10 characters, so the longest allowed form is
                // &#x10FFFF; at 9.
                if (end < 0 || end - p > 10) throw Invalid("Malformed XML: bare &")
                val body = raw.substring(p + 1, end)
                when {
                    body == "amp" -> out.append('&')
                    body == "lt" -> out.append('<')
                    body == "gt" -> out.append('>')
                    body == "quot" -> out.append('"')
                    body == "apos" -> out.append('\'')
                    // The "#x" branch must come before "#", since both start with "#". "&#x41;"
                    // parses 41 as hex to 65, which is 'A'. Too many digits overflow to null and
                    // are refused.
                    body.startsWith("#x") -> out.appendCodePoint(codePoint(body.substring(2).toIntOrNull(16), body))
                    body.startsWith("#") -> out.appendCodePoint(codePoint(body.substring(1).toIntOrNull(), body))
                    else -> throw Invalid("Entities are not allowed: &$body;")
                }
                p = end + 1
            }
            return out.toString()
        }

        /**
         * A null value from a failed number parse is refused here with the same message as an
         * out-of-range one.
         */
        private fun codePoint(value: Int?, body: String): Int {
            // Zero, values above 0x10FFFF and surrogate halves such as &#xD800; are not characters
            // XML allows.
            if (value == null || value !in 1..0x10FFFF || value in 0xD800..0xDFFF) {
                throw Invalid("Malformed XML: &$body;")
            }
            return value
        }
    }
}
