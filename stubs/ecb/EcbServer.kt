/*
 * Stand-in for the European Central Bank's rates server, which can't be had here. It listens on
 * 127.0.0.1:443 over HTTPS and serves the two files the app fetches, each built on every request
 * from the invented rates in rates.csv beside this file:
 *   GET /stats/eurofxref/eurofxref-hist-90d.xml  the last 90 days of the data, in the ECB's XML envelope
 *   GET /stats/eurofxref/eurofxref-hist.zip      every day, as one CSV in a zip
 * Anything else is 404. The build's hosts file points www.ecb.europa.eu at this machine, and its
 * trust store holds the certificate of the key store named by the ecb.keyStore property.
 */
package ecb

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class EcbServer(private val data: File = File("stubs/ecb/rates.csv")) {

    private var server: HttpsServer? = null

    fun start(): EcbServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("ecb.keyStore")).use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { answer(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val (type, body) = when (exchange.requestURI.path) {
            "/stats/eurofxref/eurofxref-hist-90d.xml" -> "text/xml" to feed()
            "/stats/eurofxref/eurofxref-hist.zip" -> "application/zip" to zip()
            else -> "text/plain" to "Not found".toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(if (type == "text/plain") 404 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** The header row (Date, then the currency codes) and the day rows, newest first. */
    private fun rows(): Pair<List<String>, List<List<String>>> {
        val lines = data.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(',') }
        return lines.first() to lines.drop(1).sortedByDescending { it[0] }
    }

    private fun feed(): ByteArray {
        val (header, days) = rows()
        val since = LocalDate.parse(days.first()[0]).minusDays(90)
        val xml = StringBuilder()
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        xml.append("<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\" ")
        xml.append("xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">\n")
        xml.append("\t<gesmes:subject>Reference rates</gesmes:subject>\n")
        xml.append("\t<gesmes:Sender>\n\t\t<gesmes:name>European Central Bank</gesmes:name>\n\t</gesmes:Sender>\n")
        xml.append("\t<Cube>\n")
        for (day in days.filter { LocalDate.parse(it[0]).isAfter(since) }) {
            xml.append("\t\t<Cube time=\"").append(day[0]).append("\">\n")
            for (i in 1 until header.size) {
                xml.append("\t\t\t<Cube currency=\"").append(header[i]).append("\" rate=\"").append(day[i]).append("\"/>\n")
            }
            xml.append("\t\t</Cube>\n")
        }
        xml.append("\t</Cube>\n</gesmes:Envelope>\n")
        return xml.toString().toByteArray()
    }

    private fun zip(): ByteArray {
        val (header, days) = rows()
        val csv = (listOf(header) + days).joinToString("") { it.joinToString(",") + ",\n" }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use {
            it.putNextEntry(ZipEntry("eurofxref-hist.csv"))
            it.write(csv.toByteArray())
            it.closeEntry()
        }
        return out.toByteArray()
    }
}
