// Stand-in for the POS server, which can't be had here: a small working replacement on 127.0.0.1.
// POST /api/pair answers from its own data file of devices (stubs/server/devices.json, keyed by
// pairing code); POST /api/transactions keeps each transaction as one JSON object a line in
// transactionsFile. The tests and the README's start command run it and point the app's
// pos.server.url setting at it.
package com.example.africancashless.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONException
import org.json.JSONObject

class PosServer(private val devicesFile: File, val transactionsFile: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        transactionsFile.parentFile?.mkdirs()
        server.createContext("/api/pair") { exchange ->
            val code = bodyJson(exchange)?.optString("pairingCode").orEmpty()
            // Read on every request, so that a changed data file shows at once.
            val device = JSONObject(devicesFile.readText()).optJSONObject(code)
            if (device == null) {
                respond(exchange, 404, JSONObject().put("success", false).put("message", "Unknown pairing code"))
            } else {
                respond(exchange, 200, JSONObject(device.toString()).put("success", true))
            }
        }
        server.createContext("/api/transactions") { exchange ->
            val transaction = bodyJson(exchange)
            if (transaction == null || transaction.optString("transactionId").isBlank()) {
                respond(exchange, 400, JSONObject().put("success", false).put("message", "Not a transaction"))
            } else {
                synchronized(this) { transactionsFile.appendText(transaction.toString() + "\n") }
                respond(exchange, 200, JSONObject().put("success", true))
            }
        }
        server.start()
    }

    // The transactions received so far, oldest first.
    fun transactions(): List<JSONObject> =
        if (transactionsFile.exists()) transactionsFile.readLines().map { JSONObject(it) } else emptyList()

    override fun close() = server.stop(0)

    private fun bodyJson(exchange: HttpExchange): JSONObject? = try {
        if (exchange.requestMethod == "POST") JSONObject(exchange.requestBody.reader().readText()) else null
    } catch (e: JSONException) {
        null
    }

    private fun respond(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
