package com.example.africancashless

import android.content.SharedPreferences
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

// This part of the class holds the terminal screen: it reads the stored event and
// operator settings, keeps the card, sync and tab state, runs the NFC top-up, sale,
// cash-out and reversal flows, and draws the tabs and their panels.
// Members used here but declared in other parts of the class:
//   fun hasInternetConnection(context: Context): Boolean
//   fun syncPendingTransactions(prefs: SharedPreferences, pendingSyncCount: MutableState<Int>, lastSyncMessage: MutableState<String>)
@Composable
fun LoadTerminal(
    prefs: SharedPreferences,
    scannedTag: String?,
    scannedNfcTag: Tag?,
    readNfcText: (Tag) -> String?,
    writeNfcText: (Tag, String) -> Boolean,
    onTagHandled: () -> Unit,
    onUnpair: () -> Unit
) {
    val keyboardController = LocalSoftwareKeyboardController.current

    val eventId = prefs.getString("event_id", "") ?: ""
    val eventName = prefs.getString("event_name", "") ?: ""
    val vendorName = prefs.getString("vendor_name", "") ?: ""
    val deviceId = prefs.getString("device_id", "") ?: ""
    val vendorId = prefs.getString("vendor_id", "")
    val pairingCode = prefs.getString("pairing_code", "")
    val eventDbId = prefs.getInt("event_db_id", 0)
    val cardFeeThebe = prefs.getInt("card_fee_thebe", 0)
    val operatorsJson = prefs.getString("operators_json", "[]") ?: "[]"

    val testCardIds = setOf(
        "041A823AAB1C91"
    )

    // (id, operator code, name) paired with the operator's PIN
    val operators = try {
        val array = JSONArray(operatorsJson)
        List(array.length()) { index ->
            val obj = array.getJSONObject(index)

            Triple(
                obj.optInt("id"),
                obj.optString("operator_code"),
                obj.optString("name")
            ) to obj.optString("pin_code")
        }
    } catch (_: Exception) {
        emptyList()
    }

    val operatorId = remember { mutableStateOf("") }
    val operatorName = remember { mutableStateOf("") }
    val loadShiftId = remember { mutableStateOf("") }
    val shiftStarted = remember { mutableStateOf(false) }
    val showCashUp = remember { mutableStateOf(false) }

    val shiftTopUpTotalThebe = remember { mutableStateOf(0) }
    val shiftCardFeesThebe = remember { mutableStateOf(0) }
    val shiftCashOutTotalThebe = remember { mutableStateOf(0) }
    val selectedTab = remember { mutableStateOf(1) }

    val amountInput = remember { mutableStateOf("") }
    val cashierPinInput = remember { mutableStateOf("") }
    val topUpAuthenticated = remember { mutableStateOf(false) }
    val topUpCardReady = remember { mutableStateOf(false) }
    val topUpPaymentMethod = remember { mutableStateOf("") }

    val cardSaleCardReady = remember { mutableStateOf(false) }
    val cashoutAuthenticated = remember { mutableStateOf(false) }
    val cashoutPinInput = remember { mutableStateOf("") }
    val cashoutPinError = remember { mutableStateOf("") }

    val adminPinInput = remember { mutableStateOf("") }
    val adminAuthenticated = remember { mutableStateOf(false) }
    val voidMessage = remember { mutableStateOf("") }
    val voidTx = remember { mutableStateOf<String?>(null) }
    val showVoidConfirm = remember { mutableStateOf(false) }
    val pinError = remember { mutableStateOf("") }

    LaunchedEffect(selectedTab.value) {
        if (selectedTab.value != 1) {
            topUpAuthenticated.value = false
            topUpCardReady.value = false
            topUpPaymentMethod.value = ""
            cashierPinInput.value = ""
            pinError.value = ""
        }
    }

    val paymentResult = remember { mutableStateOf<PaymentResult?>(null) }
    val showTransactions = remember { mutableStateOf(false) }
    val isSyncing = remember { mutableStateOf(false) }
    val isOnline = remember { mutableStateOf(false) }
    val pendingSyncCount = remember { mutableStateOf(0) }
    val lastSyncMessage = remember { mutableStateOf("Not synced yet") }
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        while (true) {
            isOnline.value = hasInternetConnection(context)

            val saved = prefs.getStringSet(
                "offline_transactions",
                emptySet()
            ) ?: emptySet()

            pendingSyncCount.value = saved.count { it.contains("UNSYNCED") }

            if (isOnline.value) {
                isSyncing.value = true
                delay(1000)
                isSyncing.value = false
            }

            syncPendingTransactions(prefs, pendingSyncCount, lastSyncMessage)

            delay(120_000)
        }
    }

    val transactionFilter = remember { mutableStateOf("ALL") }

    LaunchedEffect(scannedTag, scannedNfcTag) {
        if (scannedTag == null || scannedNfcTag == null) return@LaunchedEffect

        val tag = scannedNfcTag
        println("NFC TECHS: ${tag.techList.joinToString()}")
        println("NDEF AVAILABLE: ${Ndef.get(tag) != null}")
        println("FORMATABLE AVAILABLE: ${NdefFormatable.get(tag) != null}")
        val originalCardData = readNfcText(tag)
        println("NFC TAG TEXT: $originalCardData")

        if (originalCardData == null) {
            val allowUnformattedCard =
                selectedTab.value == 1 &&
                        topUpAuthenticated.value &&
                        topUpCardReady.value

            if (allowUnformattedCard) {
                val amountDouble = amountInput.value.toDoubleOrNull() ?: 0.0
                val amountThebe = (amountDouble * 100.0).roundToInt()

                if (amountThebe <= cardFeeThebe) {
                    paymentResult.value = PaymentResult(
                        approved = false,
                        title = "AMOUNT TOO LOW",
                        message = "Top up must be more than the card fee."
                    )

                    onTagHandled()
                    return@LaunchedEffect
                }

                val creditedAmount = amountThebe - cardFeeThebe

                if (creditedAmount < 0) {
                    paymentResult.value = PaymentResult(
                        approved = false,
                        title = "AMOUNT TOO LOW",
                        message = "Amount must cover the card fee."
                    )

                    onTagHandled()
                    return@LaunchedEffect
                }

                // Card layout: AC1|eventId|balance|active|counter
                val initializedCardData = "AC1|$eventId|$creditedAmount|1|000001"
                topUpCardReady.value = false
                amountInput.value = ""

                val writeOk = writeNfcText(tag, initializedCardData)
                val verifiedCardData = if (writeOk) readNfcText(tag) else null
                val writeVerified = writeOk && verifiedCardData == initializedCardData

                if (writeVerified) {
                    val transactionId = UUID.randomUUID().toString().take(8).uppercase()
                    val currentTime = System.currentTimeMillis()

                    val offlineTransaction =
                        "$transactionId|$eventId|$vendorName|$deviceId|$scannedTag|TOP UP|$amountThebe|0|$creditedAmount|UNSYNCED|$currentTime|${operatorId.value}|${loadShiftId.value}|$cardFeeThebe|$creditedAmount|true||${topUpPaymentMethod.value}"

                    val saved = prefs.getStringSet(
                        "offline_transactions",
                        emptySet()
                    ) ?: emptySet()

                    prefs.edit()
                        .putStringSet("offline_transactions", saved + offlineTransaction)
                        .apply()

                    pendingSyncCount.value = prefs.getStringSet(
                        "offline_transactions",
                        emptySet()
                    )?.count { it.contains("UNSYNCED") } ?: 0

                    shiftTopUpTotalThebe.value += amountThebe
                    shiftCardFeesThebe.value += cardFeeThebe

                    paymentResult.value = PaymentResult(
                        approved = true,
                        title = "NEW CARD ACTIVATED",
                        amountThebe = amountThebe,
                        previousBalance = 0,
                        newBalance = creditedAmount,
                        transactionId = transactionId,
                        message = "Card fee: P ${String.format("%.2f", cardFeeThebe / 100.0)}",
                    )

                    onTagHandled()
                    return@LaunchedEffect
                } else {
                    paymentResult.value = PaymentResult(
                        approved = false,
                        title = "CARD WRITE FAILED",
                        message = "Please tap the card again.",
                    )

                    onTagHandled()
                    return@LaunchedEffect
                }
            }

            paymentResult.value = PaymentResult(
                approved = false,
                title = "CARD READ FAILED",
                message = "Blank or unreadable card. Use TOP UP to activate a new card.",
            )

            onTagHandled()
            return@LaunchedEffect
        }

        val parts = originalCardData.split("|")
        val cardBalanceThebe = parts.getOrNull(2)?.toIntOrNull()
        val cardCounterValue = parts.getOrNull(4)?.toIntOrNull()

        if (parts.size < 5 || parts.getOrNull(0) != "AC1" || cardBalanceThebe == null || cardCounterValue == null) {
            paymentResult.value = PaymentResult(
                approved = false,
                title = "INVALID CARD DATA",
                message = "Card data could not be read correctly. Please tap the card again.",
            )

            onTagHandled()
            return@LaunchedEffect
        }

        val cardEventId = parts[1]
        val cardActivated = parts[3] == "1"

        val isOldEventCard =
            cardActivated &&
                    cardEventId.isNotBlank() &&
                    cardEventId != eventId

        val displayBalanceThebe = if (isOldEventCard) 0 else cardBalanceThebe
        val displayCounterValue = if (isOldEventCard) 0 else cardCounterValue

        val isNewEventCard = !cardActivated || isOldEventCard

        if (isOldEventCard && (selectedTab.value != 1 || !topUpAuthenticated.value || !topUpCardReady.value)) {
            paymentResult.value = PaymentResult(
                approved = false,
                title = "CARD NOT FOR THIS EVENT",
                previousBalance = 0,
                newBalance = 0,
                message = "This card belongs to another event.",
            )

            topUpCardReady.value = false
            amountInput.value = ""

            onTagHandled()
            return@LaunchedEffect
        }

        println(
            "CARD DATA: event=$cardEventId balance=$cardBalanceThebe active=$cardActivated counter=$cardCounterValue"
        )
        println("NFC TECHS: ${tag.techList.joinToString()}")
        println("NDEF AVAILABLE: ${Ndef.get(tag) != null}")
        println("FORMATABLE AVAILABLE: ${NdefFormatable.get(tag) != null}")
        val amountDouble = amountInput.value.toDoubleOrNull() ?: 0.0
        val amountThebe = (amountDouble * 100.0).roundToInt()

        if (selectedTab.value == 3 && adminAuthenticated.value && voidTx.value != null && showVoidConfirm.value) {
            val tx = voidTx.value!!.split("|")

            if (tx.size < 10) {
                voidMessage.value = "INVALID TRANSACTION"
                showVoidConfirm.value = false
                onTagHandled()
                return@LaunchedEffect
            }

            val saleTag = tx[4]

            if (scannedTag != saleTag) {
                voidMessage.value = "WRONG CARD - TAP ORIGINAL CARD"
                onTagHandled()
                return@LaunchedEffect
            }

            val reversedAmount = tx[6].toIntOrNull() ?: 0
            val newBalance = cardBalanceThebe + reversedAmount
            val newCounter = cardCounterValue + 1

            val reversedCardData =
                "AC1|$eventId|$newBalance|1|${newCounter.toString().padStart(6, '0')}"

            val writeOk = writeNfcText(tag, reversedCardData)
            val verifiedCardData = if (writeOk) readNfcText(tag) else null
            val writeVerified = writeOk && verifiedCardData == reversedCardData

            println("VOID WRITE: ok=$writeOk verified=$writeVerified data=$reversedCardData readBack=$verifiedCardData")

            if (!writeVerified) {
                voidMessage.value = "CARD WRITE FAILED - TAP CARD AGAIN"
                showVoidConfirm.value = false
                onTagHandled()
                return@LaunchedEffect
            }

            val originalTransactionId = tx[0]
            val transactionId = UUID.randomUUID().toString().take(8).uppercase()
            val currentTime = System.currentTimeMillis()

            val reversal =
                "$transactionId|$eventId|$vendorName|$deviceId|$saleTag|REVERSAL|$reversedAmount|$cardBalanceThebe|$newBalance|UNSYNCED|$currentTime|${operatorId.value}|${loadShiftId.value}|0|0|false|$originalTransactionId"

            val saved = prefs.getStringSet(
                "offline_transactions",
                emptySet()
            ) ?: emptySet()

            prefs.edit()
                .putStringSet("offline_transactions", saved + reversal)
                .remove("last_card_sale_$saleTag")
                .apply()

            paymentResult.value = PaymentResult(
                approved = true,
                title = "REVERSAL APPROVED",
                amountThebe = reversedAmount,
                previousBalance = cardBalanceThebe,
                newBalance = newBalance,
                transactionId = transactionId
            )

            voidTx.value = null
            showVoidConfirm.value = false
            adminAuthenticated.value = false
            adminPinInput.value = ""
            voidMessage.value = ""
            onTagHandled()
            return@LaunchedEffect
        }

        if (selectedTab.value == 3 && adminAuthenticated.value && voidTx.value == null) {
            val saved = prefs.getString("last_card_sale_$scannedTag", null)

            if (saved != null) {
                voidTx.value = saved
                voidMessage.value = ""
            } else {
                voidMessage.value = "NO CARD SALE FOUND"
            }

            onTagHandled()
            return@LaunchedEffect
        }

        val authorizedTransaction = when (selectedTab.value) {
            0 -> cardSaleCardReady.value
            1 -> topUpAuthenticated.value && topUpCardReady.value
            2 -> cashoutAuthenticated.value
            else -> false
        }

        if (!authorizedTransaction) {
            paymentResult.value = PaymentResult(
                approved = true,
                title = "CARD BALANCE",
                previousBalance = cardBalanceThebe,
                newBalance = cardBalanceThebe,
                message = "Balance: P ${String.format("%.2f", cardBalanceThebe / 100.0)}",
            )

            onTagHandled()
            return@LaunchedEffect
        }

        if (selectedTab.value == 1) {
            val cardFee = if (isNewEventCard) cardFeeThebe else 0

            if (isNewEventCard && amountThebe <= cardFee) {
                paymentResult.value = PaymentResult(
                    approved = false,
                    title = "AMOUNT TOO LOW",
                    message = "Top up must be more than the card fee."
                )

                onTagHandled()
                return@LaunchedEffect
            }

            val creditAmount = amountThebe - cardFee
            val newBalance = displayBalanceThebe + creditAmount
            val newCounter = displayCounterValue + 1

            val topUpCardData =
                "AC1|$eventId|$newBalance|1|${newCounter.toString().padStart(6, '0')}"

            val writeOk = writeNfcText(tag, topUpCardData)
            val verifiedCardData = if (writeOk) readNfcText(tag) else null
            val writeVerified = writeOk && verifiedCardData == topUpCardData

            println("TOPUP WRITE: ok=$writeOk verified=$writeVerified data=$topUpCardData readBack=$verifiedCardData")

            if (writeVerified) {
                val transactionId = UUID.randomUUID().toString().take(8).uppercase()
                val currentTime = System.currentTimeMillis()

                val offlineTransaction =
                    "$transactionId|$eventId|$vendorName|$deviceId|$scannedTag|TOP UP|$amountThebe|$displayBalanceThebe|$newBalance|UNSYNCED|$currentTime|${operatorId.value}|${loadShiftId.value}|$cardFee|$creditAmount|$isNewEventCard||${topUpPaymentMethod.value}"

                val saved = prefs.getStringSet(
                    "offline_transactions",
                    emptySet()
                ) ?: emptySet()

                prefs.edit()
                    .putStringSet("offline_transactions", saved + offlineTransaction)
                    .apply()

                pendingSyncCount.value = prefs.getStringSet(
                    "offline_transactions",
                    emptySet()
                )?.count { it.contains("UNSYNCED") } ?: 0

                shiftTopUpTotalThebe.value += amountThebe
                shiftCardFeesThebe.value += cardFee

                paymentResult.value = PaymentResult(
                    approved = true,
                    title = "TOP UP APPROVED",
                    amountThebe = amountThebe,
                    previousBalance = displayBalanceThebe,
                    newBalance = newBalance,
                    transactionId = transactionId,
                    message = if (cardFee > 0) {
                        "Card fee: P ${String.format("%.2f", cardFee / 100.0)}"
                    } else {
                        ""
                    },
                )

                topUpCardReady.value = false
                amountInput.value = ""
            }

            onTagHandled()
            return@LaunchedEffect
        }

        if (selectedTab.value == 2) {
            if (amountThebe > cardBalanceThebe) {
                paymentResult.value = PaymentResult(
                    approved = false,
                    title = "INSUFFICIENT BALANCE",
                    amountThebe = amountThebe,
                    previousBalance = cardBalanceThebe,
                    newBalance = cardBalanceThebe,
                    message = "Not enough funds on card",
                )

                onTagHandled()
                return@LaunchedEffect
            }

            val newBalance = cardBalanceThebe - amountThebe
            val newCounter = cardCounterValue + 1

            val updatedCardData =
                "AC1|$eventId|$newBalance|1|${newCounter.toString().padStart(6, '0')}"

            val writeOk = writeNfcText(tag, updatedCardData)
            val verifiedCardData = if (writeOk) readNfcText(tag) else null
            val writeVerified = writeOk && verifiedCardData == updatedCardData

            println("CASHOUT WRITE: ok=$writeOk verified=$writeVerified data=$updatedCardData readBack=$verifiedCardData")

            if (writeVerified) {
                val transactionId = UUID.randomUUID().toString().take(8).uppercase()
                val currentTime = System.currentTimeMillis()

                val offlineTransaction =
                    "$transactionId|$eventId|$vendorName|$deviceId|$scannedTag|CASH OUT|$amountThebe|$cardBalanceThebe|$newBalance|UNSYNCED|$currentTime|${operatorId.value}|${loadShiftId.value}|0|0|false"

                val saved = prefs.getStringSet(
                    "offline_transactions",
                    emptySet()
                ) ?: emptySet()

                prefs.edit()
                    .putStringSet("offline_transactions", saved + offlineTransaction)
                    .apply()

                pendingSyncCount.value = prefs.getStringSet(
                    "offline_transactions",
                    emptySet()
                )?.count { it.contains("UNSYNCED") } ?: 0

                shiftCashOutTotalThebe.value += amountThebe

                paymentResult.value = PaymentResult(
                    approved = true,
                    title = "CASH OUT APPROVED",
                    amountThebe = amountThebe,
                    previousBalance = cardBalanceThebe,
                    newBalance = newBalance,
                    transactionId = transactionId,
                )

                cashoutAuthenticated.value = false
                amountInput.value = ""
            }

            onTagHandled()
            return@LaunchedEffect
        }

        if (selectedTab.value == 0) {
            if (!cardActivated) {
                paymentResult.value = PaymentResult(
                    approved = false,
                    title = "CARD NOT ACTIVE",
                    previousBalance = cardBalanceThebe,
                    newBalance = cardBalanceThebe,
                    message = "Top up this card first",
                )

                onTagHandled()
                return@LaunchedEffect
            }

            if (amountThebe > cardBalanceThebe) {
                paymentResult.value = PaymentResult(
                    approved = false,
                    title = "INSUFFICIENT BALANCE",
                    amountThebe = amountThebe,
                    previousBalance = cardBalanceThebe,
                    newBalance = cardBalanceThebe,
                    message = "Not enough funds on card",
                )

                onTagHandled()
                return@LaunchedEffect
            }

            val newBalance = cardBalanceThebe - amountThebe
            val newCounter = cardCounterValue + 1

            val updatedCardData =
                "AC1|$eventId|$newBalance|1|${newCounter.toString().padStart(6, '0')}"

            val writeOk = writeNfcText(tag, updatedCardData)
            val verifiedCardData = if (writeOk) readNfcText(tag) else null
            val writeVerified = writeOk && verifiedCardData == updatedCardData

            println("CARD SALE WRITE: ok=$writeOk verified=$writeVerified data=$updatedCardData readBack=$verifiedCardData")

            if (writeVerified) {
                val transactionId = UUID.randomUUID().toString().take(8).uppercase()
                val currentTime = System.currentTimeMillis()

                val offlineTransaction =
                    "$transactionId|$eventId|$vendorName|$deviceId|$scannedTag|CARD SALE|$amountThebe|$cardBalanceThebe|$newBalance|UNSYNCED|$currentTime|${operatorId.value}|${loadShiftId.value}|0|0|false"

                val saved = prefs.getStringSet(
                    "offline_transactions",
                    emptySet()
                ) ?: emptySet()

                prefs.edit()
                    .putStringSet("offline_transactions", saved + offlineTransaction)
                    .apply()

                prefs.edit()
                    .putString("last_card_sale_$scannedTag", offlineTransaction)
                    .apply()

                pendingSyncCount.value = prefs.getStringSet(
                    "offline_transactions",
                    emptySet()
                )?.count { it.contains("UNSYNCED") } ?: 0

                paymentResult.value = PaymentResult(
                    approved = true,
                    title = "CARD SALE APPROVED",
                    amountThebe = amountThebe,
                    previousBalance = cardBalanceThebe,
                    newBalance = newBalance,
                    transactionId = transactionId,
                )

                cardSaleCardReady.value = false
                amountInput.value = ""
            }

            onTagHandled()
        }
    }

    if (showCashUp.value) {
        // Offline records: 1 event, 3 device, 5 type, 6 amount, 12 shift, 13 card fee, 17 payment method
        val shiftTopUps = (prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet())
            .map { it.split("|") }
            .filter {
                it.getOrNull(1) == eventId &&
                        it.getOrNull(3) == deviceId &&
                        it.getOrNull(5) == "TOP UP" &&
                        it.getOrNull(12) == loadShiftId.value
            }

        val cashTopUpsThebe = shiftTopUps
            .filter { it.getOrNull(17)?.trim()?.uppercase() == "CASH" }
            .sumOf { it.getOrNull(6)?.toIntOrNull() ?: 0 }
        val cardTopUpsThebe = shiftTopUps
            .filter { it.getOrNull(17)?.trim()?.uppercase() == "CARD" }
            .sumOf { it.getOrNull(6)?.toIntOrNull() ?: 0 }
        val totalTopUpsThebe = shiftTopUps.sumOf { it.getOrNull(6)?.toIntOrNull() ?: 0 }
        val unclassifiedTopUpsThebe = totalTopUpsThebe - cashTopUpsThebe - cardTopUpsThebe
        val cardFeesThebe = shiftTopUps.sumOf { it.getOrNull(13)?.toIntOrNull() ?: 0 }

        val cashOutsThebe = (prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet())
            .map { it.split("|") }
            .filter {
                loadShiftId.value.isNotBlank() &&
                        it.getOrNull(1) == eventId &&
                        it.getOrNull(3) == deviceId &&
                        it.getOrNull(5) == "CASH OUT" &&
                        it.getOrNull(12) == loadShiftId.value
            }
            .sumOf { it.getOrNull(6)?.toIntOrNull() ?: 0 }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            Text("SHIFT CASH UP", style = MaterialTheme.typography.headlineMedium)

            Spacer(Modifier.height(20.dp))

            Text("Operator: ${operatorId.value} - ${operatorName.value}")
            Text("Shift: ${loadShiftId.value}")

            Spacer(Modifier.height(20.dp))

            Text(String.format("Cash Top-Ups: P %.2f", cashTopUpsThebe / 100.0))
            Text(String.format("Card Top-Ups: P %.2f", cardTopUpsThebe / 100.0))

            Spacer(Modifier.height(8.dp))

            Text(
                String.format("TOTAL TOP-UPS: P %.2f", totalTopUpsThebe / 100.0),
                style = MaterialTheme.typography.titleLarge
            )

            if (unclassifiedTopUpsThebe != 0) {
                Text(
                    String.format("Unclassified Top-Ups: P %.2f", unclassifiedTopUpsThebe / 100.0),
                    color = MaterialTheme.colorScheme.error
                )
            }

            Text(String.format("Card Fees: P %.2f", cardFeesThebe / 100.0))
            Text(String.format("Cash Outs: P %.2f", cashOutsThebe / 100.0))

            Spacer(Modifier.height(25.dp))

            Button(
                onClick = {
                    val summary =
                        "$eventName • $deviceId\n" +
                                "Operator: ${operatorId.value} - ${operatorName.value}\n" +
                                "Shift: ${loadShiftId.value}\n" +
                                String.format("Cash Top-Ups: P %.2f\n", cashTopUpsThebe / 100.0) +
                                String.format("Card Top-Ups: P %.2f\n", cardTopUpsThebe / 100.0) +
                                String.format("TOTAL TOP-UPS: P %.2f\n", totalTopUpsThebe / 100.0) +
                                String.format("Unclassified Top-Ups: P %.2f\n", unclassifiedTopUpsThebe / 100.0) +
                                String.format("Card Fees: P %.2f\n", cardFeesThebe / 100.0) +
                                String.format("Cash Outs: P %.2f", cashOutsThebe / 100.0)

                    Toast.makeText(context, summary, Toast.LENGTH_LONG).show()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("CASH UP SUMMARY")
            }

            Spacer(Modifier.height(12.dp))

            Button(
                onClick = {
                    operatorId.value = ""
                    operatorName.value = ""
                    loadShiftId.value = ""
                    shiftStarted.value = false
                    topUpAuthenticated.value = false
                    topUpCardReady.value = false
                    topUpPaymentMethod.value = ""
                    cashierPinInput.value = ""
                    amountInput.value = ""
                    shiftTopUpTotalThebe.value = 0
                    shiftCardFeesThebe.value = 0
                    shiftCashOutTotalThebe.value = 0
                    selectedTab.value = 1
                    showCashUp.value = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("END SHIFT")
            }

            Spacer(Modifier.height(12.dp))

            Button(
                onClick = { showCashUp.value = false },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("BACK")
            }
        }
        return
    }

    if (showTransactions.value) {
        // Newest first; the timestamp is the first number above 1e12 or the JSON "timestamp"
        val transactions = (prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet())
            .sortedByDescending { tx ->
                if (tx.trimStart().startsWith("{")) {
                    try {
                        JSONObject(tx).optLong("timestamp", 0L)
                    } catch (_: Exception) {
                        0L
                    }
                } else {
                    tx.split("|")
                        .mapNotNull { it.toLongOrNull() }
                        .firstOrNull { it > 1_000_000_000_000L } ?: 0L
                }
            }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp)
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                Text("TRANSACTIONS", style = MaterialTheme.typography.headlineMedium)

                Spacer(Modifier.height(20.dp))

                Text("Stored offline: ${transactions.size}")

                Text(
                    if (isSyncing.value) "SYNCING..."
                    else if (isOnline.value) "ONLINE • AUTO SYNC EVERY 2 MIN"
                    else "OFFLINE • WAITING FOR CONNECTION"
                )

                Text("Pending sync: ${pendingSyncCount.value}")
                Text(lastSyncMessage.value)

                Spacer(Modifier.height(10.dp))
                Spacer(Modifier.height(15.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    listOf("ALL", "CARD SALE", "TOP UP").forEach { filter ->
                        if (transactionFilter.value == filter) {
                            Button(onClick = { transactionFilter.value = filter }) {
                                Text(filter)
                            }
                        } else {
                            OutlinedButton(onClick = { transactionFilter.value = filter }) {
                                Text(filter)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    listOf("CASH OUT", "REVERSAL", "BAR SALES").forEach { filter ->
                        if (transactionFilter.value == filter) {
                            Button(onClick = { transactionFilter.value = filter }) {
                                Text(filter)
                            }
                        } else if (transactionFilter.value == filter) {
                            Button(onClick = { transactionFilter.value = filter }) {
                                Text(filter)
                            }
                        } else {
                            OutlinedButton(onClick = { transactionFilter.value = filter }) {
                                Text(filter)
                            }
                        }
                    }
                }

                transactions.filter { tx ->
                    val parts = tx.split("|")

                    when (transactionFilter.value) {
                        "TOP UP" -> parts.contains("TOP UP")
                        "CARD SALE" -> parts.contains("CARD SALE")
                        "BAR SALES" -> parts.contains("MENU SALE") ||
                                parts.contains("MANUAL SALE") ||
                                try {
                                    val type = JSONObject(tx).optString("transactionType")
                                    type == "MENU SALE" || type == "MANUAL SALE"
                                } catch (_: Exception) {
                                    false
                                }
                        "REVERSAL" -> parts.contains("REVERSAL")
                        "CASH OUT" -> parts.contains("CASH OUT")
                        else -> true
                    }
                }.forEach { tx ->
                    // JSON bar sales are mapped onto a list with "MAIN BAR" at index 2
                    val parts = if (tx.trimStart().startsWith("{")) {
                        try {
                            val obj = JSONObject(tx)
                            listOf(
                                obj.optString("transactionId"),
                                obj.optString("eventId"),
                                "MAIN BAR",
                                obj.optString("vendorName"),
                                obj.optString("operatorName"),
                                obj.optString("shiftId"),
                                obj.optString("tagUid"),
                                obj.optString("transactionType"),
                                obj.optInt("amountThebe").toString(),
                                obj.optInt("oldBalance").toString(),
                                obj.optInt("newBalance").toString(),
                                obj.optString("status"),
                                obj.optLong("timestamp").toString()
                            )
                        } catch (_: Exception) {
                            tx.split("|")
                        }
                    } else {
                        tx.split("|")
                    }

                    val isBarSale = parts.size >= 12 && parts.getOrNull(2) == "MAIN BAR"

                    if (parts.size >= 10) {
                        val transactionId = parts[0]
                        val tagUid = if (isBarSale) parts[6] else parts[4]
                        val type = if (isBarSale) parts[7] else parts[5]
                        val amountThebe = (if (isBarSale) parts[8] else parts[6]).toIntOrNull() ?: 0
                        val oldBalanceThebe = (if (isBarSale) parts[9] else parts[7]).toIntOrNull() ?: 0
                        val newBalanceThebe = (if (isBarSale) parts[10] else parts[8]).toIntOrNull() ?: 0
                        val status = if (isBarSale) parts[11] else parts[9]
                        val timestamp = if (isBarSale) {
                            parts.lastOrNull()?.toLongOrNull()
                        } else {
                            parts.getOrNull(10)?.toLongOrNull()
                        }

                        val timeText = if (timestamp != null) {
                            SimpleDateFormat("dd MMM yyyy • HH:mm", Locale.getDefault()).format(Date(timestamp))
                        } else {
                            "Older transaction"
                        }

                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(type, style = MaterialTheme.typography.titleMedium)
                                Text(timeText, fontSize = 12.sp)
                                Text(String.format("Amount: P %.2f", amountThebe / 100.0))
                                Text(String.format("Old balance: P %.2f", oldBalanceThebe / 100.0))
                                Text(String.format("New balance: P %.2f", newBalanceThebe / 100.0))
                                Text("Card: $tagUid")
                                Text("Transaction: $transactionId")
                                Text("Status: $status")
                            }
                        }

                        Spacer(Modifier.height(10.dp))
                    }
                }

                Spacer(Modifier.height(20.dp))
            }

            Button(
                onClick = { showTransactions.value = false },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp)
            ) {
                Text("BACK")
            }
        }
        return
    }

    if (paymentResult.value != null) {
        val r = paymentResult.value!!

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(18.dp)
        ) {
            Text(
                r.title,
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(30.dp))

            if (r.approved && r.title != "CARD BALANCE") {
                Text(
                    String.format("Amount: P %.2f", r.amountThebe / 100.0),
                    style = MaterialTheme.typography.headlineLarge
                )

                Spacer(Modifier.height(25.dp))

                Text("Previous balance")
                Text(String.format("P %.2f", r.previousBalance / 100.0))

                Spacer(Modifier.height(15.dp))

                Text("NEW BALANCE", style = MaterialTheme.typography.titleLarge)
                Text(
                    String.format("P %.2f", r.newBalance / 100.0),
                    style = MaterialTheme.typography.headlineLarge
                )

                Spacer(Modifier.height(20.dp))

                Text("Transaction: ${r.transactionId}")
            } else {
                Text(
                    r.message,
                    style = if (r.title == "CARD BALANCE") {
                        MaterialTheme.typography.headlineMedium
                    } else {
                        MaterialTheme.typography.titleLarge
                    }
                )
            }

            Spacer(Modifier.height(40.dp))

            Button(
                onClick = {
                    if (r.approved) amountInput.value = ""
                    paymentResult.value = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
            ) {
                Text("OK")
            }
        }
        return
    }

    if (selectedTab.value == 3 && adminAuthenticated.value && voidTx.value != null && !showVoidConfirm.value) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val tx = voidTx.value!!.split("|")
            val saleTransactionId = tx[0]
            val saleAmountThebe = tx[6].toIntOrNull() ?: 0

            Text("LAST CARD SALE", style = MaterialTheme.typography.headlineSmall)

            Spacer(Modifier.height(20.dp))

            Text("Transaction: $saleTransactionId")

            Spacer(Modifier.height(10.dp))

            Text(
                String.format("Amount: P%.2f", saleAmountThebe / 100.0),
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(25.dp))

            Button(
                onClick = { showVoidConfirm.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("CONFIRM VOID")
            }

            Spacer(Modifier.height(10.dp))

            OutlinedButton(
                onClick = {
                    voidTx.value = null
                    showVoidConfirm.value = false
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("CANCEL")
            }
        }
        return
    }

    if (selectedTab.value == 3 && adminAuthenticated.value && voidTx.value != null && showVoidConfirm.value) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("TAP SAME CARD TO VOID", style = MaterialTheme.typography.headlineSmall)

            Spacer(Modifier.height(15.dp))

            Text("Tap the same customer card again to complete the reversal.")

            Spacer(Modifier.height(20.dp))

            OutlinedButton(
                onClick = { showVoidConfirm.value = false },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("CANCEL")
            }
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(18.dp)
    ) {
        Text("AFRICAN CASHLESS", style = MaterialTheme.typography.titleSmall)

        Text(
            "$eventName • $vendorName",
            fontSize = 12.sp,
            maxLines = 1
        )

        Text(
            "$deviceId • ${operatorId.value} - ${operatorName.value}",
            fontSize = 11.sp,
            maxLines = 1
        )

        Spacer(Modifier.height(6.dp))

        TabRow(selectedTabIndex = selectedTab.value) {
            listOf(
                "Card Sale",
                "Top Up",
                "Cash Out",
                "Void"
            ).forEachIndexed { index: Int, label: String ->

                Tab(
                    selected = selectedTab.value == index,
                    onClick = {
                        selectedTab.value = index
                        amountInput.value = ""

                        if (index != 3) {
                            adminAuthenticated.value = false
                            adminPinInput.value = ""
                            voidMessage.value = ""
                            voidTx.value = null
                        }
                    },
                    text = { Text(label) }
                )
            }
        }

        Spacer(Modifier.height(30.dp))

        if (selectedTab.value == 2 && !cashoutAuthenticated.value) {
            Text(
                text = "CASH OUT LOCKED",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(15.dp))

            Text("Enter Cash Out PIN")

            Spacer(Modifier.height(10.dp))

            OutlinedTextField(
                value = cashoutPinInput.value,
                onValueChange = {
                    cashoutPinInput.value = it
                    cashoutPinError.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("PIN") },
                singleLine = true,
            )

            Spacer(Modifier.height(15.dp))

            Button(
                onClick = {
                    val savedPin = prefs.getString("cash_out_pin", "") ?: ""

                    if (cashoutPinInput.value.isNotEmpty() && cashoutPinInput.value == savedPin) {
                        cashoutAuthenticated.value = true
                        cashoutPinError.value = ""
                    } else {
                        cashoutPinError.value = "Incorrect PIN"
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("UNLOCK")
            }

            if (cashoutPinError.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(cashoutPinError.value)
            }
        } else if (selectedTab.value == 3 && !adminAuthenticated.value) {
            Text(
                text = "VOID LOCKED",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(20.dp))

            Text("Enter Admin PIN")

            Spacer(Modifier.height(10.dp))

            OutlinedTextField(
                value = adminPinInput.value,
                onValueChange = {
                    adminPinInput.value = it
                    voidMessage.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("PIN") },
                singleLine = true,
            )

            Spacer(Modifier.height(15.dp))

            Button(
                onClick = {
                    val savedPin = prefs.getString("admin_pin", "") ?: ""

                    if (adminPinInput.value.isNotEmpty() && adminPinInput.value == savedPin) {
                        adminAuthenticated.value = true
                        voidMessage.value = ""
                    } else {
                        voidMessage.value = "Incorrect PIN"
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("UNLOCK")
            }

            if (voidMessage.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(voidMessage.value)
            }
        } else if (selectedTab.value == 3 && adminAuthenticated.value && voidTx.value == null) {
            Text(
                text = "TAP CUSTOMER CARD",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(15.dp))

            Text("The system will find the last CARD SALE on this card.")

            if (voidMessage.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(voidMessage.value)
            }

            Spacer(Modifier.height(20.dp))
        } else if (selectedTab.value == 1 && !topUpAuthenticated.value) {
            Text(
                text = "TOP UP LOCKED",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(12.dp))

            Text("Enter cashier PIN")

            Spacer(Modifier.height(10.dp))

            OutlinedTextField(
                value = cashierPinInput.value,
                onValueChange = { cashierPinInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("PIN") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                ),
            )

            Spacer(Modifier.height(15.dp))

            Button(
                onClick = {
                    val operator = operators.firstOrNull { it.second == cashierPinInput.value }

                    if (operator != null) {
                        operatorId.value = operator.first.second
                        operatorName.value = operator.first.third

                        if (loadShiftId.value.isBlank()) {
                            loadShiftId.value = "$eventId-$deviceId-${System.currentTimeMillis()}"
                        }

                        shiftStarted.value = true
                        topUpAuthenticated.value = true
                        pinError.value = ""
                    } else {
                        pinError.value = "Incorrect PIN"
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("UNLOCK")
            }

            Spacer(Modifier.height(15.dp))

            Text(pinError.value)

            Spacer(Modifier.weight(1f))
        } else {
            Text(
                text = when (selectedTab.value) {
                    0 -> "CARD SALE"
                    1 -> "TOP UP"
                    2 -> "CASH OUT"
                    3 -> "VOID"
                    else -> ""
                },
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(10.dp))

            Text(
                when (selectedTab.value) {
                    0 -> "Enter amount to deduct"
                    1 -> "Enter amount to add"
                    2 -> "Enter amount to cash out"
                    3 -> "Select a card sale to reverse"
                    else -> ""
                }
            )

            Spacer(Modifier.height(20.dp))

            OutlinedTextField(
                value = amountInput.value,
                onValueChange = { amountInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(if (selectedTab.value == 2) "Cash out amount (P)" else "Amount (P)")
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                    }
                )
            )

            Spacer(Modifier.height(30.dp))

            Text(
                when (selectedTab.value) {
                    0 -> "SALE AMOUNT"
                    1 -> "TOP UP AMOUNT"
                    2 -> "CASH OUT AMOUNT"
                    3 -> "VOID AMOUNT"
                    else -> ""
                }
            )

            val amountDouble = amountInput.value.toDoubleOrNull() ?: 0.0

            Text(
                text = "P ${String.format("%.2f", amountDouble)}",
                style = MaterialTheme.typography.headlineLarge
            )

            Spacer(Modifier.height(12.dp))

            if (selectedTab.value == 0) {
                Button(
                    onClick = {
                        if ((amountInput.value.toDoubleOrNull() ?: 0.0) > 0.0) {
                            cardSaleCardReady.value = true
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    enabled = (amountInput.value.toDoubleOrNull() ?: 0.0) > 0.0 && !cardSaleCardReady.value
                ) {
                    Text(if (cardSaleCardReady.value) "TAP CARD NOW" else "CHARGE CARD")
                }

                Spacer(Modifier.height(15.dp))
            }

            if (selectedTab.value == 1 && topUpAuthenticated.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Button(
                        onClick = {
                            if ((amountInput.value.toDoubleOrNull() ?: 0.0) > 0.0) {
                                topUpPaymentMethod.value = "CASH"
                                topUpCardReady.value = true
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp),
                        enabled = (amountInput.value.toDoubleOrNull() ?: 0.0) > 0.0 && !topUpCardReady.value
                    ) {
                        Text("CASH")
                    }

                    Button(
                        onClick = {
                            if ((amountInput.value.toDoubleOrNull() ?: 0.0) > 0.0) {
                                topUpPaymentMethod.value = "CARD"
                                topUpCardReady.value = true
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp),
                        enabled = (amountInput.value.toDoubleOrNull() ?: 0.0) > 0.0 && !topUpCardReady.value
                    ) {
                        Text("CARD")
                    }
                }

                Spacer(Modifier.height(15.dp))
            }

            Text(
                "TAP CUSTOMER CARD",
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )

            Spacer(Modifier.height(10.dp))

            OutlinedButton(
                onClick = { showTransactions.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("TRANSACTIONS")
            }

            Spacer(Modifier.height(10.dp))

            if (shiftStarted.value) {
                Button(
                    onClick = { showCashUp.value = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("SHIFT CASH UP")
                }

                Spacer(Modifier.height(10.dp))
            }

            TextButton(
                onClick = onUnpair,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 24.dp)
            ) {
                Text("UNPAIR DEVICE")
            }
        }
    }
}
