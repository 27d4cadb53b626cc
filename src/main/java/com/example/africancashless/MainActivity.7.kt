/*
 * Event handlers for a payment terminal screen that change Compose MutableState holders owned by
 * the caller. Transaction types are coded 0 sale, 1 top up, 2 cash out and 3 void, matching the
 * labels in AmountLabel. Picking a type always clears the amount. The cash-out and void PIN checks
 * compare the typed PIN with strings in SharedPreferences and set unlock flags. Opening a load
 * shift picks an operator by PIN and saves a shift number. Charge and payment handlers act only
 * when the amount gives a positive number of cents.
 */
package com.example.africancashless

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Code 1 is top up; the amount is cleared so a value typed under another type does not carry over.
 */
internal fun selectTopUp(transactionType: MutableState<Int>, amount: MutableState<String>) {
    transactionType.value = 1
    amount.value = ""
}

internal fun selectSale(transactionType: MutableState<Int>, amount: MutableState<String>) {
    transactionType.value = 0
    amount.value = ""
}

internal fun selectCashOut(transactionType: MutableState<Int>, amount: MutableState<String>) {
    transactionType.value = 2
    amount.value = ""
}

// Switches to void mode and locks it again until the admin PIN is entered.
internal fun selectVoid(
    transactionType: MutableState<Int>,
    amount: MutableState<String>,
    voidUnlocked: MutableState<Boolean>,
    voidPin: MutableState<String>,
    voidPinError: MutableState<String>,
    voidTarget: MutableState<String?>
) {
    transactionType.value = 3
    amount.value = ""
    voidUnlocked.value = false
    voidPin.value = ""
    voidPinError.value = ""
    voidTarget.value = null
}

internal fun onCashOutPinChange(
    cashOutPin: MutableState<String>,
    cashOutPinError: MutableState<String>,
    value: String
) {
    cashOutPin.value = value
    cashOutPinError.value = ""
}

internal fun verifyCashOutPin(
    preferences: SharedPreferences,
    cashOutPin: MutableState<String>,
    cashOutUnlocked: MutableState<Boolean>,
    cashOutPinError: MutableState<String>
) {
    // A missing key reads as an empty string. On success the typed PIN is cleared. On failure the
    // entry stays and the error shows until onCashOutPinChange clears it on the next edit.
    if (cashOutPin.value == preferences.getString("cash_out_pin", "").orEmpty()) {
        cashOutUnlocked.value = true
        cashOutPin.value = ""
        cashOutPinError.value = ""
    } else {
        cashOutPinError.value = "INVALID CASH OUT PIN"
    }
}

internal fun onVoidPinChange(
    voidPin: MutableState<String>,
    voidPinError: MutableState<String>,
    value: String
) {
    voidPin.value = value
    voidPinError.value = ""
}

internal fun verifyVoidPin(
    preferences: SharedPreferences,
    voidPin: MutableState<String>,
    voidUnlocked: MutableState<Boolean>,
    voidPinError: MutableState<String>
) {
    // Same flow as the cash-out check, but against the separate "void_pin" entry, so the two PINs
    // are set apart.
    if (voidPin.value == preferences.getString("void_pin", "").orEmpty()) {
        voidUnlocked.value = true
        voidPin.value = ""
        voidPinError.value = ""
    } else {
        voidPinError.value = "INVALID ADMIN PIN"
    }
}

internal fun onLoadPinChange(loadPin: MutableState<String>, value: String) {
    loadPin.value = value
}

// Finds the operator whose PIN was entered and opens their load shift, reusing the stored
// shift number for this vendor, terminal and operator or creating a new one.
internal fun openLoadShift(
    operators: List<Pair<Triple<String, String, String>, String>>,
    vendorKey: String,
    terminalKey: String,
    preferences: SharedPreferences,
    loadPin: MutableState<String>,
    operatorId: MutableState<String>,
    operatorName: MutableState<String>,
    shiftNo: MutableState<String>,
    shiftStarted: MutableState<Boolean>,
    showLoadTerminal: MutableState<Boolean>,
    loadPinError: MutableState<String>
) {
    // The first operator whose PIN (the pair's second value) matches wins, so duplicate PINs
    // resolve by list order. From the triple, the second item is used as the id and the third as
    // the name.
    val match = operators.firstOrNull { it.second == loadPin.value }
    if (match != null) {
        operatorId.value = match.first.second
        operatorName.value = match.first.third
        // The key joins vendor, terminal and operator id, so each combination keeps its own shift
        // number.
        val shiftKey = "active_load_shift_" + vendorKey + "_" + terminalKey + "_" + operatorId.value
        // A blank or missing value makes a new number from the first 8 characters of a random
        // UUID, uppercased. For example, "3f2a9c1b-…" gives "3F2A9C1B".
        shiftNo.value = preferences.getString(shiftKey, "").orEmpty().ifBlank {
            UUID.randomUUID().toString().take(8).uppercase(Locale.ROOT)
        }
        // The number is written back so the next open for the same key reuses it. apply() saves in
        // the background.
        preferences.edit().putString(shiftKey, shiftNo.value).apply()
        shiftStarted.value = true
        showLoadTerminal.value = true
        loadPin.value = ""
        loadPinError.value = ""
    } else {
        loadPinError.value = "INCORRECT PIN"
    }
}

internal fun onAmountChange(amount: MutableState<String>, value: String) {
    amount.value = value
}

@Composable
internal fun AmountLabel(transactionType: MutableState<Int>) {
    when (transactionType.value) {
        0 -> Text("Sale amount (P)")
        1 -> Text("Top up amount (P)")
        2 -> Text("Cash out amount (P)")
        3 -> Text("Void amount")
    }
}

internal fun KeyboardActionScope.onAmountDone(keyboardController: SoftwareKeyboardController?) {
    // With a null controller this does nothing.
    keyboardController?.hide()
}

// Arms the terminal for a card tap once a positive amount (in cents) has been entered.
internal fun armCharge(amount: MutableState<String>, readyForCard: MutableState<Boolean>) {
    // "12.345" gives 1234.5, which rounds to 1235 and arms the tap. "0.004" rounds to 0 and text
    // that does not parse counts as 0, so neither arms it. A failed check leaves readyForCard as
    // it was.
    if (((amount.value.toDoubleOrNull() ?: 0.0) * 100.0).roundToInt() > 0) {
        readyForCard.value = true
    }
}

@Composable
internal fun RowScope.ChargeButtonText(readyForCard: MutableState<Boolean>) {
    Text(if (readyForCard.value) "READY - TAP CARD" else "CHARGE")
}

internal fun chooseCashPayment(
    amount: MutableState<String>,
    paymentMethod: MutableState<String>,
    confirmPayment: MutableState<Boolean>
) {
    // Same positive-cents check as armCharge. The method is set before the confirm flag so the
    // confirm step sees it.
    if (((amount.value.toDoubleOrNull() ?: 0.0) * 100.0).roundToInt() > 0) {
        paymentMethod.value = "CASH"
        confirmPayment.value = true
    }
}

internal fun chooseCardPayment(
    amount: MutableState<String>,
    paymentMethod: MutableState<String>,
    confirmPayment: MutableState<Boolean>
) {
    if (((amount.value.toDoubleOrNull() ?: 0.0) * 100.0).roundToInt() > 0) {
        paymentMethod.value = "CARD"
        confirmPayment.value = true
    }
}

internal fun openReports(showReports: MutableState<Boolean>) {
    showReports.value = true
}

/**
 * This only raises the request flag; shiftStarted is not changed here.
 */
internal fun requestCloseShift(showCloseShift: MutableState<Boolean>) {
    showCloseShift.value = true
}
