package com.example.africancashless

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private fun hasVendorInternetConnection(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val network = connectivityManager.activeNetwork ?: return false

    val capabilities =
        connectivityManager.getNetworkCapabilities(network) ?: return false

    return capabilities.hasCapability(
        NetworkCapabilities.NET_CAPABILITY_INTERNET
    )
}

private fun syncVendorPendingTransactions(
    sharedPreferences: SharedPreferences,
    vendorUnsyncedCount: MutableState<Int>,
    vendorSyncStatus: MutableState<String>
) {
    val offlineList = sharedPreferences.getStringSet(
        "offline_transactions",
        emptySet()
    ) ?: emptySet()

    val unsyncedTransactions = offlineList.filter {
        it.contains("UNSYNCED")
    }

    vendorUnsyncedCount.value = unsyncedTransactions.size

    if (unsyncedTransactions.isEmpty()) {
        vendorSyncStatus.value = "SYNC COMPLETE"
        return
    }

    // Sends the pending transactions one at a time, moving on after each server reply.
    fun syncNext(index: Int, currentList: Set<String>) {
        if (index >= unsyncedTransactions.size) {
            val remaining = currentList.count { it.contains("UNSYNCED") }

            vendorUnsyncedCount.value = remaining
            vendorSyncStatus.value =
                if (vendorUnsyncedCount.value == 0) {
                    "SYNC COMPLETE"
                } else {
                    "${vendorUnsyncedCount.value} PENDING"
                }

            return
        }

        val tx = unsyncedTransactions[index]

        sendTransactionToServer(tx) { success ->
            var updatedTx = tx
            var updatedList = currentList

            if (success) {
                updatedTx = if (tx.trimStart().startsWith("{")) {
                    try {
                        val json = JSONObject(tx)
                        json.put("status", "SYNCED")
                        json.toString()
                    } catch (e: Exception) {
                        tx
                    }
                } else {
                    tx.replaceFirst("UNSYNCED", "SYNCED")
                }

                updatedList = currentList
                    .minus(tx)
                    .plus(updatedTx)

                sharedPreferences.edit {
                    putStringSet("offline_transactions", updatedList)
                }
            }

            val remaining = updatedList.count {
                it.contains("UNSYNCED")
            }

            vendorUnsyncedCount.value = remaining

            vendorSyncStatus.value =
                if (success) {
                    "SYNCING... ${vendorUnsyncedCount.value} LEFT"
                } else {
                    "SYNC ERROR - CONTINUING"
                }

            syncNext(index + 1, updatedList)
        }
    }

    syncNext(
        index = 0,
        currentList = offlineList
    )
}

private fun addProduct(
    basket: MutableState<List<BasketItem>>,
    product: Product
) {
    val current = basket.value

    val existing = current.find {
        it.product.name == product.name
    }

    if (existing == null) {
        basket.value = current + BasketItem(
            product = product,
            quantity = 1
        )
    } else {
        basket.value = current.map {
            if (it.product.name == product.name) {
                it.copy(quantity = it.quantity + 1)
            } else {
                it
            }
        }
    }
}

private fun decreaseProduct(
    basket: MutableState<List<BasketItem>>,
    product: Product
) {
    basket.value = basket.value.mapNotNull {
        if (it.product.name == product.name) {
            if (it.quantity <= 1) {
                null
            } else {
                it.copy(quantity = it.quantity - 1)
            }
        } else {
            it
        }
    }
}

private fun removeProduct(
    basket: MutableState<List<BasketItem>>,
    product: Product
) {
    basket.value = basket.value.filterNot {
        it.product.name == product.name
    }
}

private fun basketTotal(
    basket: MutableState<List<BasketItem>>
): Int {
    return basket.value.sumOf {
        it.product.priceThebe * it.quantity
    }
}

private fun balanceForTag(
    eventId: String,
    sharedPreferences: SharedPreferences,
    tag: String
): Int {
    return sharedPreferences.getInt(
        "balance_${eventId}_${tag}",
        50000
    )
}

private fun showBalance(
    allowedCardTags: Set<String>,
    eventName: String,
    paymentResult: MutableState<PaymentResult?>,
    eventId: String,
    sharedPreferences: SharedPreferences,
    tag: String
) {
    if (!allowedCardTags.contains(tag)) {
        paymentResult.value = PaymentResult(
            approved = false,
            title = "TAG NOT VALID",
            message = "This tag is not valid for $eventName"
        )

        return
    }

    val balance = balanceForTag(
        eventId,
        sharedPreferences,
        tag
    )

    paymentResult.value = PaymentResult(
        approved = false,
        title = "CARD BALANCE",
        oldBalance = balance,
        newBalance = balance,
        message = "Available balance: P ${"%.2f".format(balance / 100.0)}"
    )
}

private fun processPayment(
    eventId: String,
    eventName: String,
    writeCardData: (android.nfc.Tag, String) -> Boolean,
    readCardData: (android.nfc.Tag) -> String?,
    sharedPreferences: SharedPreferences,
    deviceId: String,
    paymentResult: MutableState<PaymentResult?>,
    allowedCardTags: Set<String>,
    vendorPaymentMode: MutableState<Int>,
    basket: MutableState<List<BasketItem>>,
    vendorId: String,
    vendorName: String,
    lastCompletedSaleBasket: MutableState<List<BasketItem>>,
    lastCompletedSaleTime: MutableState<String>,
    localOrderCounter: MutableIntState,
    tag: String,
    amount: Int,
    detectedTag: android.nfc.Tag,
    oldBalance: Int,
    newOrderCounter: Int,
    tagNdefHasPayload: Boolean,
    tagEventId: String?
) {
    if (!tagNdefHasPayload || tagEventId != eventId) {
        paymentResult.value = PaymentResult(
            approved = false,
            title = "CARD NOT ACTIVE",
            message = "This card is not active for $eventName"
        )

        return
    }

    // A zero amount is a balance check rather than a sale.
    if (amount <= 0) {
        showBalance(
            allowedCardTags,
            eventName,
            paymentResult,
            eventId,
            sharedPreferences,
            tag
        )

        return
    }

    if (amount > oldBalance) {
        paymentResult.value = PaymentResult(
            approved = false,
            title = "INSUFFICIENT BALANCE",
            paidThebe = amount,
            oldBalance = oldBalance,
            newBalance = oldBalance,
            message = "Card balance is P ${"%.2f".format(oldBalance / 100.0)}"
        )

        return
    }

    val newBalance = oldBalance - amount

    val transactionId = UUID.randomUUID()
        .toString()
        .take(8)
        .uppercase()

    val orderNo = (newOrderCounter + 1)
        .toString()
        .padStart(6, '0')

    // Card payload: AC1|eventId|balance|1|orderNo
    val expectedCardData =
        "AC1|$eventId|$newBalance|1|$orderNo"

    val writeSuccess = writeCardData(detectedTag, expectedCardData)

    val readBackData = if (writeSuccess) {
        readCardData(detectedTag)
    } else {
        null
    }

    // The sale only counts once the card reads back exactly what was written.
    val cardVerified =
        writeSuccess && readBackData == expectedCardData

    println(
        "BAR SALE WRITE: ok=$writeSuccess verified=$cardVerified data=$expectedCardData readBack=$readBackData"
    )

    if (!cardVerified) {
        paymentResult.value = PaymentResult(
            approved = false,
            title = "CARD WRITE FAILED",
            paidThebe = amount,
            oldBalance = oldBalance,
            newBalance = oldBalance,
            message = "Card could not be verified. Please tap the card again."
        )

        return
    }

    val isMenuMode = vendorPaymentMode.value == 0

    val transactionType =
        if (isMenuMode) {
            "MENU SALE"
        } else {
            "MANUAL SALE"
        }

    val savedTime = System.currentTimeMillis()

    val reportRows = JSONArray()

    basket.value.forEach {
        val item = JSONObject()

        item.put("itemId", it.product.itemId)
        item.put("name", it.product.name)
        item.put("quantity", it.quantity)
        item.put(
            "unitPriceThebe",
            it.product.priceThebe
        )
        item.put(
            "lineTotalThebe",
            it.product.priceThebe * it.quantity
        )

        reportRows.put(item)
    }

    val transaction = JSONObject()

    transaction.put("transactionId", transactionId)
    transaction.put("eventId", eventId)
    transaction.put("vendorId", vendorId)
    transaction.put("vendorName", vendorName)
    transaction.put("deviceId", deviceId)
    transaction.put("operatorName", "")
    transaction.put("shiftId", "")
    transaction.put("tagUid", tag)
    transaction.put("transactionType", transactionType)
    transaction.put("amountThebe", amount)
    transaction.put("oldBalance", oldBalance)
    transaction.put("newBalance", newBalance)
    transaction.put("status", "UNSYNCED")
    transaction.put("timestamp", savedTime)
    transaction.put("items", reportRows)

    val reportRow = transaction.toString()

    val currentTransactions =
        sharedPreferences.getStringSet(
            "offline_transactions",
            emptySet()
        ) ?: emptySet()

    sharedPreferences.edit {
        putStringSet(
            "offline_transactions",
            currentTransactions + reportRow
        )
    }

    if (transactionType == "CARD SALE") {
        sharedPreferences.edit {
            putString(
                "last_card_sale_${tag}",
                reportRow
            )
        }
    }

    lastCompletedSaleBasket.value =
        if (isMenuMode) {
            basket.value.toList()
        } else {
            emptyList()
        }

    lastCompletedSaleTime.value =
        java.text.SimpleDateFormat(
            "dd/MM/yyyy HH:mm",
            java.util.Locale.getDefault()
        ).format(java.util.Date())

    val orderCounterKey =
        "order_counter_${eventId}_${deviceId}"

    val updatedOrderCounter =
        sharedPreferences.getInt(
            orderCounterKey,
            0
        ) + 1

    sharedPreferences.edit {
        putInt(
            orderCounterKey,
            updatedOrderCounter
        )
    }

    localOrderCounter.intValue =
        updatedOrderCounter

    paymentResult.value = PaymentResult(
        approved = true,
        title = "PAYMENT APPROVED",
        paidThebe = amount,
        oldBalance = oldBalance,
        newBalance = newBalance,
        orderNo = transactionId
    )
}

internal fun onCodeEntered(
    operatorPinInput: MutableState<String>,
    pairingError: MutableState<String>,
    code: String
) {
    operatorPinInput.value = code
    pairingError.value = ""
}

internal fun onOperatorPinConfirmed(
    pairingCode: String,

    operatorPinInput: MutableState<String>,
    operatorName: MutableState<String>,
    shiftId: MutableState<String>,

    sharedPreferences: SharedPreferences,
    localMenuJson: MutableState<String>,

    showOperatorScreen: MutableState<Boolean>,
    pairingError: MutableState<String>
) {
    if (operatorPinInput.value == "1111") {
        operatorName.value = "Operator 1"

        shiftId.value =
            UUID.randomUUID().toString()
                .take(8)
                .uppercase()

        if (pairingCode.isNotBlank()) {
            pairDeviceWithServer(pairingCode) { ok, responseBody ->
                if (ok && responseBody != null) {
                    try {
                        val json = JSONObject(responseBody)

                        val menuObject = json.optJSONObject("menu")

                        val menuJsonString =
                            menuObject?.toString() ?: "{}"

                        sharedPreferences.edit {
                            putString("menu_json", menuJsonString)
                        }

                        localMenuJson.value = menuJsonString
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        showOperatorScreen.value = true
        operatorPinInput.value = ""
        pairingError.value = ""
    } else {
        pairingError.value = "INVALID OPERATOR PIN"
    }
}

internal fun onShiftClosed(
    eventId: String,
    vendorId: String,
    deviceId: String,
    shiftSalesCount: Int,
    shiftSalesTotal: Int,

    sharedPreferences: SharedPreferences,
    shiftId: MutableState<String>,
    operatorName: MutableState<String>,

    showShiftDialog: MutableState<Boolean>,
    showOperatorScreen: MutableState<Boolean>
) {
    val shiftRecord =
        "${shiftId.value}|" +
                "$eventId|" +
                "$vendorId|" +
                "$deviceId|" +
                "${operatorName.value}|" +
                "$shiftSalesCount|" +
                "$shiftSalesTotal|" +
                System.currentTimeMillis()

    val completedShifts =
        sharedPreferences.getStringSet(
            "completed_shifts",
            emptySet()
        ) ?: emptySet()

    sharedPreferences.edit {
        putStringSet(
            "completed_shifts",
            completedShifts + shiftRecord
        )
    }

    showShiftDialog.value = false
    showOperatorScreen.value = false
    operatorName.value = ""
    shiftId.value = ""
}

internal fun dismissShiftDialog(
    showShiftDialog: MutableState<Boolean>
) {
    showShiftDialog.value = false
}

internal fun clearFlag(
    flag: MutableState<Boolean>
) {
    flag.value = false
}
