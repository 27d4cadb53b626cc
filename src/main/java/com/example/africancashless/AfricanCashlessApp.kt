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
import java.text.SimpleDateFormat
import org.json.JSONObject
import android.content.SharedPreferences
import android.nfc.Tag
import android.text.InputType
import android.widget.EditText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.Date
import java.util.Locale
import java.util.UUID

// The POS server's address: runs and tests point it at another server with -Dpos.server.url=...
private val posServerUrl: String
    get() = System.getProperty("pos.server.url", "https://pos-server.example")

// Helpers that print a receipt through the SUNMI printer service and that post transactions and
// pairing requests to the server on background threads, reporting results on the main thread.
fun printSunmiReceipt(context: Context, receipt: String) {

    val callback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            try {
                // Split the receipt into three parts: before / matched order-number line / after,
                // so the matched line can be printed large.
                val regex = Regex("(?<=ORDER NUMBER\n) *\\d+ *\n")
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
                    Toast.makeText(context, "Printer error: ${e.message}", Toast.LENGTH_LONG).show()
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
            Toast.makeText(context, "SUNMI printer service unavailable", Toast.LENGTH_LONG).show()
        }

    } catch (e: Exception) {

        Toast.makeText(context, "Cannot connect to printer: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

fun sendTransactionToServer(
    transaction: String,
    onResult: (Boolean) -> Unit
) {

    val mainHandler = Handler(Looper.getMainLooper())

    Thread {

        try {

            val url = URL("$posServerUrl/api/transactions")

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

fun pairDeviceWithServer(
    pairingCode: String,
    onResult: (Boolean, String?) -> Unit
) {

    val mainHandler = Handler(Looper.getMainLooper())

    Thread {

        try {

            val url =
                URL("$posServerUrl/api/pair")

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

/*
 * Switches the device between pairing and its working screen using values kept in
 * SharedPreferences. AfricanCashlessApp reads "pairing_code" into Compose state. While that state
 * is null it shows PairingScreen, whose onPaired callback stores the code and sets the state, so
 * the app recomposes into the role branch. There "device_role" chooses VendorPOS or LoadTerminal;
 * both get the same NFC callbacks and an unpair action protected by the stored void PIN. Removing
 * the pairing keys and setting the state back to null is the only way back to pairing.
 */
@Composable
fun AfricanCashlessApp(
    prefs                    : SharedPreferences,
    scannedTag               : String?,
    scannedNfcTag            : Tag?,
    readNfcText              : (Tag?) -> String?,
    writeNfcText             : (Tag?, String) -> Boolean,
    onTagHandled             : () -> Unit
) {

    // The preference is read only on first composition; later writes to "pairing_code" reach the
    // UI only through assignments to pairingCodeState in this function.
    var pairingCodeState by remember {

        mutableStateOf(prefs.getString("pairing_code", null))
    }

    when {

        pairingCodeState == null -> {

            PairingScreen(
                                prefs = prefs,

                onPaired = { newCode ->

                    prefs.edit().putString("pairing_code", newCode).apply()

                    pairingCodeState = newCode
                }
            )
        }

        else -> {

            // A missing role becomes the empty string, which matches neither terminal role and
            // leads to the invalid-configuration branch.
            val role = prefs.getString("device_role", "") ?: ""

            // Captured during composition because the dialogs below are built later, inside click
            // callbacks, where LocalContext cannot be read.
            val context = LocalContext.current

            // Unpairing takes two dialogs: the first checks the PIN and the second asks for
            // confirmation before anything is removed.
            val unpairDevice: () -> Unit = {

                val pinInput = EditText(context).apply {

                    hint = "VOID PIN"

                    // Combining the number class with the password variation gives a numeric
                    // keypad and hides the digits as they are typed.
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                }

                android.app.AlertDialog.Builder(context)

                    .setTitle("ADMIN PIN REQUIRED")

                    .setMessage("Enter the event VOID PIN to unpair this device.")

                    .setView(pinInput)

                    .setNegativeButton("CANCEL", null)

                    .setPositiveButton("CONTINUE") { _, _ ->

                        val requiredPin = prefs.getString("void_pin", "") ?: ""

                        val enteredPin = pinInput.text.toString()

                        // The PIN must be non-blank and match exactly. If no "void_pin" is stored,
                        // requiredPin is "", so every entry, including an empty one, shows
                        // INCORRECT PIN.
                        if (requiredPin.isNotBlank() && enteredPin == requiredPin) {

                            android.app.AlertDialog.Builder(context)

                                .setTitle("UNPAIR DEVICE?")

                                .setMessage(
                                    "WARNING:\n\n" +
                                            "This device will need internet access before it can be paired again.\n\n" +
                                            "Are you sure you want to unpair?"
                                )

                                .setNegativeButton("CANCEL", null)

                                .setPositiveButton("UNPAIR") { _, _ ->

                                    prefs.edit()

                                        .remove("pairing_code")

                                        .remove("event_id")

                                        .remove("event_name")

                                        .remove("vendor_name")

                                        .remove("device_id")

                                        .remove("device_role")

                                        .remove("menu_json")

                                        .remove("card_fee_thebe")

                                        .remove("void_pin")

                                        .remove("cash_out_pin")

                                        .remove("operators_json")

                                        .apply()

                                    // apply updates the in-memory preferences at once. Resetting
                                    // the state afterwards recomposes to PairingScreen, which sees
                                    // the cleared values.
                                    pairingCodeState = null
                                }

                                .show()

                        } else {

                            Toast.makeText(
                                context,
                                "INCORRECT PIN",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    .show()
            }

            // Matching is exact and case-sensitive, so "vendor" or "Load" fall to the else branch.
            when (role) {
                "VENDOR" -> {

                    VendorPOS(
                        prefs,
                        scannedTag,
                        scannedNfcTag,
                        readNfcText,
                        writeNfcText,
                        onTagHandled,
                        unpairDevice
                    )
                }

                "LOAD" -> {
                    LoadTerminal(
                        prefs,
                        scannedTag,
                        scannedNfcTag,
                        readNfcText,
                        writeNfcText,
                        onTagHandled,
                        unpairDevice
                    )
                }

                else -> {

                    InvalidConfigurationScreen(

                        {

                            // This reset removes only the pairing, event, vendor, device and menu
                            // keys. The card fee, both PINs and the operators list stay stored,
                            // unlike the PIN-protected unpair above.
                            prefs.edit()

                                .remove("pairing_code")

                                .remove("event_id")

                                .remove("event_name")

                                .remove("vendor_name")

                                .remove("device_id")

                                .remove("device_role")

                                .remove("menu_json")

                                .apply()

                            pairingCodeState = null
                        }
                    )
                }
            }
        }
    }
}


@Composable
fun PairingScreen(
    prefs: SharedPreferences,
    onPaired: (String) -> Unit
) {

    // Both values live in remember, so they survive recomposition but are lost when PairingScreen
    // leaves composition, for example after a successful pair.
    val pairingCode = remember { mutableStateOf("") }

    val status = remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(30.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Text(
            text = "AFRICAN CASHLESS",
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(modifier = Modifier.height(15.dp))

        Text(
            text = "DEVICE SETUP",
            style = MaterialTheme.typography.titleLarge
        )

        Spacer(modifier = Modifier.height(30.dp))

        // Every edit is upper-cased before it is stored, so the field and the value passed on
        // never contain lowercase letters.
        OutlinedTextField(

            value = pairingCode.value,

            onValueChange = { newValue ->

                pairingCode.value = newValue.uppercase()
            },

            modifier = Modifier.fillMaxWidth(),

            label = { Text("PAIRING CODE") }
        )

        Spacer(modifier = Modifier.height(20.dp))

        // submitPairingCode gets the state holders themselves rather than their current values, so it
        // reads the latest code and its writes to status show up in the text below.
        Button(

            onClick = {

                submitPairingCode(pairingCode, prefs, onPaired, status)
            },

            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
        ) {

            Text("PAIR DEVICE")
        }

        Spacer(modifier = Modifier.height(15.dp))

        // Empty until submitPairingCode sets a message, so this line takes no visible space at first.
        Text(text = status.value)

        Spacer(modifier = Modifier.height(30.dp))
    }
}

/*
 * Top-level helpers for an offline card terminal. Card balances and active flags live in
 * SharedPreferences under keys built from the event id and tag id. Every approved card operation
 * appends a pipe-delimited record marked UNSYNCED to the "offline_transactions" string set, and
 * the sync routine later uploads pending records one at a time and rewrites each uploaded record
 * as SYNCED. Results reach the screen only through the Compose MutableState holders passed in, so
 * callers must pass the same state objects the UI observes. Shift totals are kept in cents, and
 * the printed report shows them as "P" amounts.
 */
/**
 * Returns true only when there is an active network whose capabilities include
 * NET_CAPABILITY_INTERNET. A missing network or missing capabilities yields false.
 */
fun hasInternetConnection(context: Context): Boolean {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    val activeNetwork = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Counts pending records, then uploads them in sequence. The pending count and status text are
 * updated after every server reply.
 */
fun syncPendingTransactions(
    preferences: SharedPreferences,
    pendingSyncCount: MutableState<Int>,
    syncStatus: MutableState<String>
) {
    val savedTransactions = preferences.getStringSet("offline_transactions", emptySet()) ?: emptySet()
    // This is a substring match, so any record with "UNSYNCED" anywhere in it counts as pending,
    // whether it is a pipe record or a JSON record. The list is a snapshot that fixes which
    // records this run will try to upload.
    val unsyncedTransactions = savedTransactions.filter { it.contains("UNSYNCED") }
    pendingSyncCount.value = unsyncedTransactions.size
    syncStatus.value =
        if (unsyncedTransactions.isEmpty()) {
            "Nothing waiting to sync"
        } else {
            "Found ${unsyncedTransactions.size} pending transactions"
        }

    // Uploads one transaction at a time; the next one starts from the server callback.
    fun syncNextTransaction(index: Int, currentSavedTransactions: Set<String>) {
        // Past the end of the snapshot, the remaining count is taken from the set that the last
        // reply passed on. For example, if one of three uploads failed, this
        // ends as "SYNC COMPLETE - 1 PENDING".
        if (index >= unsyncedTransactions.size) {
            val remaining = currentSavedTransactions.count { it.contains("UNSYNCED") }
            pendingSyncCount.value = remaining
            syncStatus.value =
                if (pendingSyncCount.value == 0) {
                    "SYNC COMPLETE"
                } else {
                    "SYNC COMPLETE - ${pendingSyncCount.value} PENDING"
                }
            return
        }

        val transaction = unsyncedTransactions[index]
        // The next upload is started only from inside this callback. If the callback is never
        // invoked, the chain stops and the last status message stays on screen.
        sendTransactionToServer(transaction) { success ->
            // Read when the reply comes, so records stored while the upload ran are kept.
            val storedTransactions = preferences.getStringSet("offline_transactions", emptySet()) ?: emptySet()
            val updatedTransactions = if (success) {
                // JSON records get their "status" field set. If parsing fails, the record is left
                // unchanged, so it is re-stored as it was and still counts as pending.
                val syncedTransaction = if (transaction.trimStart().startsWith("{")) {
                    try {
                        JSONObject(transaction).apply { put("status", "SYNCED") }.toString()
                    } catch (e: Exception) {
                        transaction
                    }
                } else {
                    // Pipe records have only the first occurrence of "UNSYNCED" replaced.
                    transaction.replaceFirst("UNSYNCED", "SYNCED")
                }
                // The exact old string is swapped for the rewritten one, and the resulting set is
                // passed to the next step.
                val newSavedTransactions = (storedTransactions - transaction) + syncedTransaction
                preferences.edit().putStringSet("offline_transactions", newSavedTransactions).apply()
                newSavedTransactions
            } else {
                // On failure nothing is written and the record stays UNSYNCED. The chain still
                // moves on to the next record.
                storedTransactions
            }

            val remaining = updatedTransactions.count { it.contains("UNSYNCED") }
            pendingSyncCount.value = remaining
            syncStatus.value =
                if (success) "SYNCING... ${pendingSyncCount.value} LEFT" else "SYNC ERROR - CONTINUING"
            syncNextTransaction(index + 1, updatedTransactions)
        }
    }

    // When nothing is pending, no upload starts, and the count and status set above are final.
    if (unsyncedTransactions.isNotEmpty()) {
        syncNextTransaction(0, savedTransactions)
    }
}

/**
 * An unset key reads as 50000 cents, which showBalance formats as "P 500.00". processCard reads
 * the same key with a default of 0.
 */
private fun balanceForTag(preferences: SharedPreferences, currentEventId: String, tagId: String): Int {
    return preferences.getInt("balance_${currentEventId}_$tagId", 50000)
}

/**
 * Reports the balance through a PaymentResult with approved = false, previousBalance equal to
 * newBalance, and cents formatted to two decimals. For example, 12345 shows as "P 123.45". Tags
 * not in validTags get TAG NOT VALID instead.
 */
private fun showBalance(validTags: Set<String>, currentEventName: String, paymentResult: MutableState<PaymentResult>, preferences: SharedPreferences, currentEventId: String, tagId: String) {
    if (tagId !in validTags) {
        paymentResult.value =
            PaymentResult(
                approved = false,
                title = "TAG NOT VALID",
                message = "This tag is not valid for $currentEventName"
            )
        return
    }

    val balance = balanceForTag(preferences, currentEventId, tagId)
    paymentResult.value =
        PaymentResult(
            approved = false,
            title = "CARD BALANCE",
            previousBalance = balance,
            newBalance = balance,
            message = "Available balance: P ${"%.2f".format(balance / 100.0)}"
        )
}

/**
 * Runs one top-up, sale or cash-out. The checks run in a fixed order: card active, amount, PIN,
 * fee, balance. Only after all of them pass are the balance, the transaction log and the shift
 * totals written.
 */
private fun processCard(
    currentEventId: String,
    preferences: SharedPreferences,
    topUpFeeCents: Int,
    deviceId: String,
    operatorId: String,
    paymentResult: MutableState<PaymentResult>,
    validTags: Set<String>,
    currentEventName: String,
    topUpPinUnlocked: MutableState<Boolean>,
    totalTopUpCents: MutableState<Int>,
    totalTopUpFeeCents: MutableState<Int>,
    totalCashOutCents: MutableState<Int>,
    cashierName: MutableState<String>,
    shiftId: MutableState<String>,
    cashierIdText: MutableState<String>,
    pendingSyncCount: MutableState<Int>,
    selectedCashOut: MutableState<Boolean>,
    cashOutAmountInput: MutableState<String>,
    cashOutNote: MutableState<String>,
    selectedTopUp: MutableState<Boolean>,
    pendingSale: MutableState<Boolean>,
    tagId: String,
    amount: Int,
    isTopUp: Boolean,
    isCashOut: Boolean = false,
) {
    // Keys include the event id, so the same tag has a separate balance and active flag for each
    // event.
    val activeKey = "active_${currentEventId}_$tagId"
    val cardActive = preferences.getBoolean(activeKey, false)
    if (!cardActive && !isTopUp) {
        paymentResult.value =
            PaymentResult(
                approved = false,
                title = "CARD NOT ACTIVE",
                message = "Top up this card first to activate it."
            )
        return
    }
    // An amount of zero or less only shows the card balance.
    if (amount <= 0) {
        showBalance(validTags, currentEventName, paymentResult, preferences, currentEventId, tagId)
        return
    }
    // The PIN check comes after the zero-amount check, so a balance enquiry through the top-up
    // path does not need the PIN.
    if (isTopUp && !topUpPinUnlocked.value) {
        paymentResult.value = PaymentResult(false, "TOP UP LOCKED", message = "Cashier PIN required.")
        return
    }
    val balanceKey = "balance_${currentEventId}_$tagId"
    // A card with no stored balance starts from 0 here.
    val oldBalance = preferences.getInt(balanceKey, 0)
    // The first top-up on an inactive card pays the card fee out of the amount.
    val feeCents = if (isTopUp && !cardActive) topUpFeeCents else 0
    // Example: a 1000-cent fee and a 5000-cent first top-up gives amountToAdd = 4000. An amount
    // equal to the fee gives 0; it is accepted and activates the card with no credit.
    val amountToAdd = amount - feeCents
    if (isTopUp && amountToAdd < 0) {
        paymentResult.value = PaymentResult(false, "AMOUNT TOO LOW", message = "Amount must cover the card fee.")
        return
    }
    // Sales and cash-outs may equal the balance, which leaves it at 0, but may not exceed it.
    if (!isTopUp && amount > oldBalance) {
        paymentResult.value =
            PaymentResult(
                false,
                "INSUFFICIENT BALANCE",
                amount,
                oldBalance,
                oldBalance,
                message = "Card balance is P ${"%.2f".format(oldBalance / 100.0)}"
            )
        return
    }
    val newBalance = if (isTopUp) oldBalance + amountToAdd else oldBalance - amount
    // The transaction id is eight characters of a random UUID, uppercased.
    val transactionId = UUID.randomUUID().toString().substring(0, 8).uppercase(Locale.ROOT)

    // Any successful top-up marks the card active. This write and the log write below are separate
    // apply() calls.
    preferences.edit()
        .putInt(balanceKey, newBalance)
        .putBoolean(activeKey, cardActive || isTopUp)
        .apply()
    if (isTopUp) {
        // The top-up total includes the fee, and the fee is also added to its own total. For
        // example, 5000 with a 1000 fee adds 5000 to the first and 1000 to the second.
        totalTopUpCents.value = totalTopUpCents.value + amount
        totalTopUpFeeCents.value = totalTopUpFeeCents.value + feeCents
    }
    if (isCashOut) totalCashOutCents.value = totalCashOutCents.value + amount

    val type = if (isTopUp) "TOP UP" else if (isCashOut) "CASH OUT" else "CARD SALE"
    // The cashier id is recorded only on top-ups; other record types get an empty field.
    val savedCashierId = if (isTopUp) cashierIdText.value else ""
    // Pipe-delimited offline record; its status field is switched to SYNCED once uploaded.
    val transaction = listOf(
        transactionId,
        currentEventId,
        deviceId,
        operatorId,
        tagId,
        type,
        amount.toString(),
        oldBalance.toString(),
        newBalance.toString(),
        "UNSYNCED",
        System.currentTimeMillis().toString(),
        cashierName.value,
        shiftId.value,
        feeCents.toString(),
        amountToAdd.toString(),
        (isTopUp && !cardActive).toString(),
        "",
        savedCashierId
    ).joinToString("|")

    // The record is added to a copy of the stored set, and the whole set is written back. The id
    // and timestamp make each record string distinct within the set.
    val savedTransactions = preferences.getStringSet("offline_transactions", emptySet()) ?: emptySet()
    preferences.edit()
        .putStringSet("offline_transactions", savedTransactions + transaction)
        .apply()
    // apply() updates the in-memory preferences at once, so this recount already includes the
    // record just added.
    pendingSyncCount.value =
        preferences.getStringSet("offline_transactions", emptySet())?.count { it.contains("UNSYNCED") } ?: 0

    // Only the latest card sale per tag is kept; each new sale overwrites the previous one.
    if (type == "CARD SALE") {
        preferences.edit().putString("last_card_sale_$tagId", transaction).apply()
    }

    val title = if (isCashOut) "CASH OUT APPROVED" else if (isTopUp) "TOP UP APPROVED" else "PAYMENT APPROVED"
    paymentResult.value =
        PaymentResult(
            approved = true,
            title = title,
            amountThebe = amount,
            previousBalance = oldBalance,
            newBalance = newBalance,
            transactionId = transactionId
        )
    // Form fields are cleared only on approval. Rejected attempts return earlier and keep their
    // input.
    if (isCashOut) {
        selectedCashOut.value = false
        cashOutAmountInput.value = ""
        cashOutNote.value = ""
    }
    if (isTopUp) selectedTopUp.value = false
    if (!isTopUp && !isCashOut) pendingSale.value = false
}

/**
 * All amounts are passed in cents and printed as "P" with two decimals. The Unclassified line
 * appears only when it is nonzero. cashierIdText is printed as-is with no label. The time uses the
 * device locale and clock.
 */
fun printShiftCashUpReport(
    context: Context,
    currentEventName: String,
    deviceId: String,
    cashTopUpCents: Int,
    cardTopUpCents: Int,
    totalTopUpCents: Int,
    unclassifiedTopUpCents: Int,
    cardFeeCents: Int,
    cashOutCents: Int,
    cashierName: MutableState<String>,
    cashierIdText: MutableState<String>,
    shiftId: MutableState<String>
) {
    val date = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
    val r = StringBuilder()
    r.append("AFRICAN CASHLESS\nSHIFT CASH-UP REPORT\n------------------------------\n")
    r.append("Event: $currentEventName").append('\n')
    r.append("Device: $deviceId").append('\n')
    r.append("Operator: ${cashierName.value}").append('\n')
    r.append(cashierIdText.value).append('\n')
    r.append("Shift: ${shiftId.value}").append('\n')
    r.append("Printed: $date").append('\n')
    r.append("------------------------------\n")
    r.append("Cash Top-Ups: P ${"%.2f".format(cashTopUpCents / 100.0)}").append('\n')
    r.append("Card Top-Ups: P ${"%.2f".format(cardTopUpCents / 100.0)}").append('\n')
    r.append("------------------------------\n")
    r.append("TOTAL TOP-UPS: P ${"%.2f".format(totalTopUpCents / 100.0)}").append('\n')
    if (unclassifiedTopUpCents != 0) {
        r.append("Unclassified: P ${"%.2f".format(unclassifiedTopUpCents / 100.0)}").append('\n')
    }
    r.append("Card Fees: P ${"%.2f".format(cardFeeCents / 100.0)}").append('\n')
    r.append("Cash Outs: P ${"%.2f".format(cashOutCents / 100.0)}").append('\n')
    r.append("------------------------------\n")
    r.append("END OF REPORT\n")
    printSunmiReceipt(context, r.toString())
}

/**
 * CANCEL only dismisses the dialog. confirmCloseShift runs only from the positive button and
 * receives every state holder unchanged.
 */
private fun showCloseShiftDialog(context: Context, currentEventName: String, deviceId: String, preferences: SharedPreferences, cashierName: MutableState<String>, cashierIdText: MutableState<String>, shiftId: MutableState<String>, totalTopUpCents: MutableState<Int>, totalTopUpFeeCents: MutableState<Int>, totalCashOutCents: MutableState<Int>, topUpPinUnlocked: MutableState<Boolean>, pendingSyncCount: MutableState<Int>, selectedCashOut: MutableState<Boolean>, cashOutAmountInput: MutableState<String>, cashOutNote: MutableState<String>, selectedTopUp: MutableState<Boolean>, pendingSale: MutableState<Boolean>, cashierIdInput: MutableState<String>) {
    android.app.AlertDialog.Builder(context)
        .setTitle("CLOSE SHIFT?")
        .setMessage("Have you printed your cash-up report?\n\nThis will close the current shift.\n\nAll transactions will be kept.\nThe next shift will start with a new ID.")
        .setNegativeButton("CANCEL", null)
        .setPositiveButton("CLOSE SHIFT") { _, _ ->
            confirmCloseShift(currentEventName, deviceId, preferences, context, cashierName, cashierIdText, shiftId, totalTopUpCents, totalTopUpFeeCents, totalCashOutCents, topUpPinUnlocked, pendingSyncCount, selectedCashOut, cashOutAmountInput, cashOutNote, selectedTopUp, pendingSale, cashierIdInput)
        }
        .show()
}

/**
 * Closes the current shift; all transactions are kept. The closed shift is recorded under
 * "closed_load_shifts" (event|device|cashier|shift|totals|closedAtMillis) and its active key is
 * removed, as saveShiftClosure does; then the shift's totals and inputs are reset, top-up is locked
 * again and the next shift gets a new id.
 */
private fun confirmCloseShift(currentEventName: String, deviceId: String, preferences: SharedPreferences, context: Context, cashierName: MutableState<String>, cashierIdText: MutableState<String>, shiftId: MutableState<String>, totalTopUpCents: MutableState<Int>, totalTopUpFeeCents: MutableState<Int>, totalCashOutCents: MutableState<Int>, topUpPinUnlocked: MutableState<Boolean>, pendingSyncCount: MutableState<Int>, selectedCashOut: MutableState<Boolean>, cashOutAmountInput: MutableState<String>, cashOutNote: MutableState<String>, selectedTopUp: MutableState<Boolean>, pendingSale: MutableState<Boolean>, cashierIdInput: MutableState<String>) {
    val closedShifts = preferences.getStringSet("closed_load_shifts", emptySet()) ?: emptySet()
    val record = "$currentEventName|$deviceId|${cashierName.value}|${shiftId.value}|${totalTopUpCents.value}|" +
        "${totalTopUpFeeCents.value}|${totalCashOutCents.value}|${System.currentTimeMillis()}"
    preferences.edit()
        .putStringSet("closed_load_shifts", closedShifts + record)
        .remove("active_load_shift_${currentEventName}_${deviceId}_${cashierName.value}")
        .apply()
    listOf(totalTopUpCents, totalTopUpFeeCents, totalCashOutCents).forEach { it.value = 0 }
    listOf(topUpPinUnlocked, selectedCashOut, selectedTopUp, pendingSale).forEach { it.value = false }
    listOf(cashOutAmountInput, cashOutNote, cashierIdInput).forEach { it.value = "" }
    cashierName.value = ""
    cashierIdText.value = ""
    shiftId.value = UUID.randomUUID().toString().substring(0, 8).uppercase(Locale.ROOT)
    Toast.makeText(context, "SHIFT CLOSED", Toast.LENGTH_SHORT).show()
}
