/*
 * Top-level helpers for an offline card terminal. Card balances and active flags live in
 * SharedPreferences under keys built from the event id and tag id. Every approved card operation
 * appends a pipe-delimited record marked UNSYNCED to the "offline_transactions" string set, and
 * the sync routine later uploads pending records one at a time and rewrites each uploaded record
 * as SYNCED. Results reach the screen only through the Compose MutableState holders passed in, so
 * callers must pass the same state objects the UI observes. Shift totals are kept in cents, and
 * the printed report shows them as "P" amounts.
 */
package com.example.africancashless

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Returns true only when there is an active network whose capabilities include
 * NET_CAPABILITY_INTERNET. A missing network or missing capabilities yields false.
 */
private fun hasInternetConnection(context: Context): Boolean {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    val activeNetwork = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Counts pending records, then uploads them in sequence. The pending count and status text are
 * updated after every server reply.
 */
private fun syncPendingTransactions(
    preferences: SharedPreferences,
    pendingSyncCount: androidx.compose.runtime.MutableState<Int>,
    syncStatus: androidx.compose.runtime.MutableState<String>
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
        // Past the end of the snapshot, the remaining count is taken from the set passed through
        // the callbacks, not from preferences. For example, if one of three uploads failed, this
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
                // The exact old string is swapped for the rewritten one. The resulting set is
                // passed to the next step, so each reply builds on the previous step's set instead
                // of rereading preferences.
                val newSavedTransactions = (currentSavedTransactions - transaction) + syncedTransaction
                preferences.edit().putStringSet("offline_transactions", newSavedTransactions).apply()
                newSavedTransactions
            } else {
                // On failure nothing is written and the record stays UNSYNCED. The chain still
                // moves on to the next record.
                currentSavedTransactions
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
 * Reports the balance through a PaymentResult with success = false, oldBalance equal to
 * newBalance, and cents formatted to two decimals. For example, 12345 shows as "P 123.45". Tags
 * not in validTags get TAG NOT VALID instead.
 */
private fun showBalance(validTags: Set<String>, currentEventName: String, paymentResult: androidx.compose.runtime.MutableState<PaymentResult>, preferences: SharedPreferences, currentEventId: String, tagId: String) {
    if (tagId !in validTags) {
        paymentResult.value =
            PaymentResult(
                success = false,
                title = "TAG NOT VALID",
                message = "This tag is not valid for $currentEventName"
            )
        return
    }

    val balance = balanceForTag(preferences, currentEventId, tagId)
    paymentResult.value =
        PaymentResult(
            success = false,
            title = "CARD BALANCE",
            oldBalance = balance,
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
    paymentResult: androidx.compose.runtime.MutableState<PaymentResult>,
    validTags: Set<String>,
    currentEventName: String,
    topUpPinUnlocked: androidx.compose.runtime.MutableState<Boolean>,
    totalTopUpCents: androidx.compose.runtime.MutableState<Int>,
    totalTopUpFeeCents: androidx.compose.runtime.MutableState<Int>,
    totalCashOutCents: androidx.compose.runtime.MutableState<Int>,
    cashierName: androidx.compose.runtime.MutableState<String>,
    shiftId: androidx.compose.runtime.MutableState<String>,
    cashierIdText: androidx.compose.runtime.MutableState<String>,
    pendingSyncCount: androidx.compose.runtime.MutableState<Int>,
    selectedCashOut: androidx.compose.runtime.MutableState<Boolean>,
    cashOutAmountInput: androidx.compose.runtime.MutableState<String>,
    cashOutNote: androidx.compose.runtime.MutableState<String>,
    selectedTopUp: androidx.compose.runtime.MutableState<Boolean>,
    pendingSale: androidx.compose.runtime.MutableState<Boolean>,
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
                success = false,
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
            success = true,
            title = title,
            amount = amount,
            oldBalance = oldBalance,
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
private fun printShiftCashUpReport(
    context: Context,
    currentEventName: String,
    deviceId: String,
    cashTopUpCents: Int,
    cardTopUpCents: Int,
    totalTopUpCents: Int,
    unclassifiedTopUpCents: Int,
    cardFeeCents: Int,
    cashOutCents: Int,
    cashierName: androidx.compose.runtime.MutableState<String>,
    cashierIdText: androidx.compose.runtime.MutableState<String>,
    shiftId: androidx.compose.runtime.MutableState<String>
) {
    val date = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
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
private fun showCloseShiftDialog(context: Context, currentEventName: String, deviceId: String, preferences: SharedPreferences, cashierName: androidx.compose.runtime.MutableState<String>, cashierIdText: androidx.compose.runtime.MutableState<String>, shiftId: androidx.compose.runtime.MutableState<String>, totalTopUpCents: androidx.compose.runtime.MutableState<*>, totalTopUpFeeCents: androidx.compose.runtime.MutableState<*>, totalCashOutCents: androidx.compose.runtime.MutableState<*>, topUpPinUnlocked: androidx.compose.runtime.MutableState<*>, pendingSyncCount: androidx.compose.runtime.MutableState<*>, selectedCashOut: androidx.compose.runtime.MutableState<*>, cashOutAmountInput: androidx.compose.runtime.MutableState<*>, cashOutNote: androidx.compose.runtime.MutableState<*>, selectedTopUp: androidx.compose.runtime.MutableState<*>, pendingSale: androidx.compose.runtime.MutableState<*>, cashierIdInput: androidx.compose.runtime.MutableState<*>) {
    android.app.AlertDialog.Builder(context)
        .setTitle("CLOSE SHIFT?")
        .setMessage("Have you printed your cash-up report?\n\nThis will close the current shift.\n\nAll transactions will be kept.\nThe next shift will start with a new ID.")
        .setNegativeButton("CANCEL", null)
        .setPositiveButton("CLOSE SHIFT") { _, _ ->
            confirmCloseShift(currentEventName, deviceId, preferences, context, cashierName, cashierIdText, shiftId, totalTopUpCents, totalTopUpFeeCents, totalCashOutCents, topUpPinUnlocked, pendingSyncCount, selectedCashOut, cashOutAmountInput, cashOutNote, selectedTopUp, pendingSale, cashierIdInput)
        }
        .show()
}
