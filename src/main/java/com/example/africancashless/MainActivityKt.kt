package com.example.africancashless

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Helpers that print a receipt through the SUNMI printer service and that post transactions and
// pairing requests to the server on background threads, reporting results on the main thread.
private fun printSunmiReceipt(context: Context, receipt: String) {

    val callback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            try {
                // Split the receipt into three parts: before / matched order-number line / after,
                // so the matched line can be printed large.
                val regex = Regex("")
                val match = regex.find(receipt)

                if (match != null && receipt.contains("ORDER NUMBER")) {

                    val beforePart = receipt.substring(0, match.range.first)
                    val orderNumberLine = match.value.trim()
                    val afterPart = receipt.substring(match.range.last + 1)

                    // Print everything before the order number
                    service.printText(beforePart, null)

                    // Print the order number in very large text (48 pt, centred)
                    service.setAlignment(1, null)
                    service.setFontSize(48.0f, null)
                    service.sendRAWData(byteArrayOf(), null)
                    service.printText(orderNumberLine + "\n", null)
                    service.sendRAWData(byteArrayOf(), null)

                    // Reset to normal size and left-align for the balance etc.
                    service.setFontSize(24.0f, null)
                    service.setAlignment(0, null)

                    // Print everything after the order number (balance, footer)
                    service.printText(afterPart + "\n\n\n", null)

                } else {
                    // Normal receipt — no order number
                    service.printText(receipt + "\n\n\n", null)
                }

            } catch (e: Exception) {
                Log.e("AfricanCashless", "Printer error", e)
                Handler(Looper.getMainLooper()).post {
                    android.widget.Toast.makeText(context, "Printer error: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
                }
            } finally {
                try {

                    InnerPrinterManager.getInstance().unBindService(context, this)

                } catch (e: Exception) {
                    // ignore
                }
            }
        }

        override fun onDisconnected() {
            // Service disconnected — nothing to do
        }
    }

    try {

        if (!InnerPrinterManager.getInstance().bindService(context, callback)) {
            android.widget.Toast.makeText(context, "SUNMI printer service unavailable", android.widget.Toast.LENGTH_LONG).show()
        }

    } catch (e: Exception) {

        android.widget.Toast.makeText(context, "Cannot connect to printer: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
    }
}

private fun sendTransactionToServer(
    transaction: String,
    onResult: (Boolean) -> Unit
) {

    val mainHandler = Handler(Looper.getMainLooper())

    Thread {

        try {

            val url = URL("https://pos-server.example/api/transactions")

            val conn = url.openConnection() as HttpURLConnection

            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doOutput = true

            conn.setRequestProperty(
                "Content-Type",
                "application/json"
            )

            val json = transactionToJson(transaction)
            val jsonString = json.toString()
            Log.d("AfricanCashless", "SYNC JSON: $jsonString")

            // Write payload and use charset to be explicit
            conn.outputStream.use { os ->
                os.write(jsonString.toByteArray(Charsets.UTF_8))
            }

            val responseCode = conn.responseCode

            // Read response body (if any) to help with debugging; read failures are ignored
            val responseBody = try {
                val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
                stream?.bufferedReader()?.use { it.readText() } ?: ""
            } catch (e: Exception) {
                ""
            }
            println("SYNC RESPONSE: code=$responseCode body=$responseBody")

            val success = responseCode in 200..299

            conn.disconnect()

            mainHandler.post { onResult(success) }

        } catch (e: Exception) {

            Log.e("AfricanCashless", "Transaction upload failed", e)
            mainHandler.post { onResult(false) }
        }

    }.start()
}

/**
 * Convert the app's compact pipe-separated transaction string into
 * a JSONObject for the server.
 *
 * The string format (pipe-delimited) follows the order produced by the app.
 * We convert specific fields to the types the server expects (ints, longs).
 */
private fun transactionToJson(transaction: String): JSONObject {
    // If the transaction is already stored as JSON, just return it
    val trimmed = transaction.trimStart()
    if (trimmed.startsWith("{")) return JSONObject(transaction)

    val parts = transaction.split("|")
    val json = JSONObject()

    if (parts.getOrNull(7) == "MENU SALE" || parts.getOrNull(7) == "MANUAL SALE") {
        // app-generated menu sale pipe string:
        // 0: transactionId, 1: eventId, 2: vendor, 3: deviceId, 4: operatorName, 5: shiftId, 6: tagUid,
        // 7: transactionType, 8: amountThebe, 9: oldBalance, 10: newBalance, 11: status, 12: timestamp
        json.put("transactionId", parts.getOrNull(0) ?: "")
        json.put("eventId", parts.getOrNull(1) ?: "")
        json.put("vendorName", parts.getOrNull(2) ?: "")
        json.put("deviceId", parts.getOrNull(3) ?: "")
        json.put("operatorName", parts.getOrNull(4) ?: "")
        json.put("shiftId", parts.getOrNull(5) ?: "")
        json.put("tagUid", parts.getOrNull(6) ?: "")
        json.put("transactionType", parts.getOrNull(7) ?: "")
        json.put("amountThebe", parts.getOrNull(8)?.toIntOrNull() ?: 0)
        json.put("oldBalance", parts.getOrNull(9)?.toIntOrNull() ?: 0)
        json.put("newBalance", parts.getOrNull(10)?.toIntOrNull() ?: 0)
        json.put("status", parts.getOrNull(11) ?: "UNSYNCED")
        json.put("timestamp", parts.getOrNull(12)?.toLongOrNull() ?: System.currentTimeMillis())
    } else {
        // app-generated LOAD/REFUND pipe string:
        // 0: transactionId, 1: eventId, 2: vendorName, 3: deviceId, 4: tagUid, 5: transactionType,
        // 6: amountThebe, 7: oldBalance, 8: newBalance, 9: status, 10: timestamp, 11: operatorName,
        // 12: shiftId, 13: cardFeeThebe, 14: walletCreditThebe, 15: isNewCard (true/false), 16: originalTransactionId, 17: paymentMethod
        json.put("transactionId", parts.getOrNull(0) ?: "")
        json.put("eventId", parts.getOrNull(1) ?: "")
        json.put("vendorName", parts.getOrNull(2) ?: "LOAD")
        json.put("deviceId", parts.getOrNull(3) ?: "")
        json.put("tagUid", parts.getOrNull(4) ?: "")
        json.put("transactionType", parts.getOrNull(5) ?: "")
        json.put("amountThebe", parts.getOrNull(6)?.toIntOrNull() ?: 0)
        json.put("oldBalance", parts.getOrNull(7)?.toIntOrNull() ?: 0)
        json.put("newBalance", parts.getOrNull(8)?.toIntOrNull() ?: 0)
        json.put("status", parts.getOrNull(9) ?: "UNSYNCED")
        json.put("timestamp", parts.getOrNull(10)?.toLongOrNull() ?: System.currentTimeMillis())
        json.put("operatorName", parts.getOrNull(11) ?: "")
        json.put("shiftId", parts.getOrNull(12) ?: "")
        json.put("cardFeeThebe", parts.getOrNull(13)?.toIntOrNull() ?: 0)
        json.put("walletCreditThebe", parts.getOrNull(14)?.toIntOrNull() ?: 0)
        // isNewCard parsing
        val isNew = parts.getOrNull(15)?.equals("true", ignoreCase = true) ?: false
        json.put("isNewCard", isNew)
        json.put("originalTransactionId", parts.getOrNull(16) ?: "")
        json.put("paymentMethod", parts.getOrNull(17) ?: "")
    }

    return json
}

private fun pairDeviceWithServer(
    pairingCode: String,
    onResult: (Boolean, String?) -> Unit
) {

    val mainHandler = Handler(Looper.getMainLooper())

    Thread {

        try {

            val url =
                URL("https://pos-server.example/api/pair")

            val conn =
                url.openConnection() as HttpURLConnection

            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doOutput = true

            conn.setRequestProperty(
                "Content-Type",
                "application/json"
            )

            val payload = JSONObject()

            payload.put(
                "pairingCode",
                pairingCode.uppercase()
            )

            conn.outputStream.use { os ->

                os.write(
                    payload.toString()
                        .toByteArray(Charsets.UTF_8)
                )
            }

            val responseCode = conn.responseCode

            if (responseCode !in 200..299) {

                mainHandler.post {

                    onResult(
                        false,
                        null
                    )
                }

                conn.disconnect()

                return@Thread
            }

            val response =
                conn.inputStream
                    .bufferedReader()
                    .use {
                        it.readText()
                    }

            val json =
                JSONObject(response)

            val success =
                json.optBoolean(
                    "success",
                    false
                )

            mainHandler.post {

                onResult(
                    success,
                    response
                )
            }

            conn.disconnect()

        } catch (e: Exception) {

            Log.e(
                "AfricanCashless",
                "Pairing failed",
                e
            )

            mainHandler.post {

                onResult(
                    false,
                    null
                )
            }
        }

    }.start()
}
