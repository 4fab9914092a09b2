/*
 * Stand-in for the arena portal (https://portal.kart-arena.example), which cannot be reached here.
 * An HTTPS server on 127.0.0.1:443 with a certificate for the portal's host made when it starts and
 * trusted by this JVM; stubs/hosts maps the host to 127.0.0.1 (-Djdk.net.hosts.file). It answers
 * the widget's three GETs from a JSON data file (read on every request) and the clock:
 *   "race":         {"state": "running"|"paused"|…, "remaining_ms": N}  (running counts down from
 *                   the server's start or the data file's last change, the later)
 *   "availability": [{"date"?, "start": "HH:mm", "end": "HH:mm"}, …]
 *   "daily":        {"date"?, "rides": [{"entry", "scored", "pass", "date"?}, …],
 *                    "timing_status"?, "timing_healthy"?, "count_incomplete"?}
 * A missing date is today's (Europe/Prague); a missing source answers {"ok":false}.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.ZoneId
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class ArenaPortal(private val data: File) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    private val started = System.currentTimeMillis()

    init {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("portal.kart-arena.example").build()
        server.httpsConfigurator =
            HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
        server.createContext("/") { answer(it) }
        server.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) = exchange.use {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&")
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val source = JSONObject(data.readText())
        val body = when (exchange.requestURI.path) {
            "/race-api.php" -> if (query["action"] == "leaderboard") race(source) else null
            "/public-availability.php" -> availability(source, query["from"].orEmpty(), query["to"].orEmpty())
            "/race-daily-count.php" -> daily(source)
            else -> null
        }?.toString()?.toByteArray()
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private fun today() = LocalDate.now(ZoneId.of("Europe/Prague")).toString()

    private fun failed() = JSONObject().put("ok", false)

    private fun race(source: JSONObject): JSONObject {
        val race = source.optJSONObject("race") ?: return failed()
        val state = race.optString("state", "idle")
        var remaining = race.optLong("remaining_ms")
        if (state == "running") {
            remaining = (remaining - (System.currentTimeMillis() - maxOf(started, data.lastModified()))).coerceAtLeast(0L)
        }
        return JSONObject().put("ok", true)
            .put("timer", JSONObject().put("state", state).put("remaining_ms", remaining))
    }

    private fun availability(source: JSONObject, from: String, to: String): JSONObject {
        val reservations = source.optJSONArray("availability") ?: return failed()
        val items = JSONArray()
        for (index in 0 until reservations.length()) {
            val item = JSONObject(reservations.getJSONObject(index).toString())
            val date = item.optString("date", today())
            if (date in from..to) items.put(item.put("date", date))
        }
        return JSONObject().put("ok", true).put("items", items)
    }

    /** Today's rides: each entry counted once, only those scored and with a pass. */
    private fun daily(source: JSONObject): JSONObject {
        val daily = source.optJSONObject("daily") ?: return failed()
        val date = daily.optString("date", today())
        val rides = daily.optJSONArray("rides") ?: JSONArray()
        val entries = (0 until rides.length()).map { rides.getJSONObject(it) }
            .filter { it.optString("date", today()) == date && it.optBoolean("scored") && it.optBoolean("pass") }
            .map { it.opt("entry") }
            .toSet()
        val answer = JSONObject().put("ok", true).put("date", date)
            .put("counting", "distinct_scored_entries_with_pass").put("kart_rides", entries.size)
        for (key in listOf("timing_status", "timing_healthy", "count_incomplete")) {
            if (daily.has(key)) answer.put(key, daily.get(key))
        }
        return answer
    }
}
