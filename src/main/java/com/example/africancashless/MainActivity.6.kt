/*
 * Holds the state helpers and composables for a shift-based card payment screen. The caller owns
 * all MutableState values and passes them in, so every helper changes the caller's screen state
 * directly. saveShiftClosure stores a closed-shift record in SharedPreferences and resets the
 * shift's fields. The tab row switches screens, and the Close tab opens the closure dialog. The
 * card composable shows amounts kept as integers in hundredths, and the small helpers set the
 * dialog, panel, receipt and pending-result flags.
 */
package com.example.africancashless

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

fun saveShiftClosure(
    vendor: String,
    terminal: String,
    preferences: SharedPreferences,
    context: Context,
    operatorName: MutableState<String>,
    shiftName: MutableState<String>,
    cardNumber: MutableState<String>,
    showConfirm: MutableState<Boolean>,
    showAmount: MutableState<Boolean>,
    showBalance: MutableState<Boolean>,
    amountText: MutableState<String>,
    transactionText: MutableState<String>,
    statusText: MutableState<String>,
    amountValue: MutableState<Int>,
    balanceBefore: MutableState<Int>,
    balanceAfter: MutableState<Int>,
    tabIndex: MutableState<Int>,
    showDialog: MutableState<Boolean>,
    di: DialogInterface,
    which: Int
) {
    // This key is built from operatorName before the reset below clears it, so this line must stay
    // ahead of that reset.
    val activeKey = "active_load_shift_${vendor}_${terminal}_${operatorName.value}"
    // The set from getStringSet is copied into a new mutable set because Android's
    // SharedPreferences must not have its returned instance modified. A missing entry starts an
    // empty set.
    val closedSet = preferences.getStringSet("closed_load_shifts", emptySet())?.toMutableSet() ?: mutableSetOf()
    // Closed shift record: vendor|terminal|operator|shift|closedAtMillis
    closedSet.add("${vendor}|${terminal}|${operatorName.value}|${shiftName.value}|${System.currentTimeMillis()}")
    // commit writes synchronously and returns whether the write succeeded. The record is added and
    // the active key removed in one edit, so either both are saved or neither is.
    val saved = preferences.edit()
        .putStringSet("closed_load_shifts", closedSet)
        .remove(activeKey)
        .commit()
    // The fields are reset only after a successful write. On failure they stay in place, so the
    // user can try closing the shift again.
    if (saved) {
        shiftName.value = ""
        operatorName.value = ""
        cardNumber.value = ""
        showConfirm.value = false
        showAmount.value = false
        showBalance.value = false
        amountText.value = ""
        transactionText.value = ""
        statusText.value = ""
        amountValue.value = 0
        balanceBefore.value = 0
        balanceAfter.value = 0
        // Index 1 is the "App" tab, so a successful closure lands the user there.
        tabIndex.value = 1
        showDialog.value = false
    } else {
        Toast.makeText(context, "Could not save shift closure", Toast.LENGTH_LONG).show()
    }
}

private fun dismissShiftDialog(showDialog: MutableState<Boolean>) {
    showDialog.value = false
}

private fun selectOption(option: String, selectedOption: MutableState<String>) {
    selectedOption.value = option
}

@Composable
private fun RowScope.optionButtonLabel(label: String) {
    Text(label)
}

@Composable
private fun shiftTabs(
    tabIndex: MutableState<Int>,
    showConfirm: MutableState<Boolean>,
    showAmount: MutableState<Boolean>,
    showBalance: MutableState<Boolean>,
    showDialog: MutableState<Boolean>,
    allowShiftCloseEdit: MutableState<Boolean>
) {
    // The tab indices do not follow the display order. "App" is shown first but has index 1, and
    // "Shift Info" has index 0.
    Tab(selected = tabIndex.value == 1,
        onClick = {
            tabIndex.value = 1
            showConfirm.value = false
        },
        text = { Text("App") }
    )
    Tab(selected = tabIndex.value == 0,
        onClick = {
            tabIndex.value = 0
            showConfirm.value = false
        },
        text = { Text("Shift Info") }
    )
    Tab(selected = tabIndex.value == 2,
        onClick = {
            tabIndex.value = 2
            showConfirm.value = false
        },
        text = { Text("Amount") }
    )
    // Choosing Close hides the confirm, amount and balance views and turns off allowShiftCloseEdit
    // before opening the closure dialog.
    Tab(selected = tabIndex.value == 3,
        onClick = {
            tabIndex.value = 3
            showConfirm.value = false
            showAmount.value = false
            showBalance.value = false
            allowShiftCloseEdit.value = false
            showDialog.value = true
        },
        text = { Text("Close") }
    )
}

@Composable
private fun ColumnScope.shiftCard(
    title: String?,
    subtitle: String?,
    amountValue: Int,
    balanceBefore: Int,
    balanceAfter: Int,
    showConfirm: Boolean,
    parsedShift: List<String>,
    card: String,
    transactionText: String,
    statusText: String
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // Both title and subtitle are forced non-null, so passing null throws a
        // NullPointerException.
        Text(title!!, style = MaterialTheme.typography.titleMedium)
        Text(subtitle!!)
        // Amounts are integers in hundredths. For example, 12345 / 100.0 formats as "123.45".
        Text("Amount: P ${"%.2f".format(amountValue / 100.0)}")
        Text("Balance: P ${"%.2f".format(balanceBefore / 100.0)} → P ${"%.2f".format(balanceAfter / 100.0)}")

        if (showConfirm) {
            // When showConfirm is true, parsedShift must have at least six elements, or indexing
            // it throws.
            Text("Operator: ${parsedShift[4]}")
            Text("Shift: ${parsedShift[5]}")
        }

        Text("Card: $card")
        Text("Transaction: $transactionText")
        Text("Status: $statusText")
    }
}

private fun dismissReceipt(showReceipt: MutableState<Boolean>) {
    showReceipt.value = false
}

private fun handlePaymentResult(
    result: PaymentResult,
    statusText: MutableState<String>,
    pendingPaymentResult: MutableState<PaymentResult?>
) {
    // statusText is cleared only for an approved result, so a declined result keeps its message.
    // The pending result is cleared in both cases.
    if (result.approved) {
        statusText.value = ""
    }
    pendingPaymentResult.value = null
}

private fun openPanel(showPanel: MutableState<Boolean>) {
    showPanel.value = true
}

/**
 * Closing the panel also drops any pending payment result, which hidePanel does not do.
 */
private fun closePanel(pendingPaymentResult: MutableState<PaymentResult?>, showPanel: MutableState<Boolean>) {
    pendingPaymentResult.value = null
    showPanel.value = false
}

private fun hidePanel(showPanel: MutableState<Boolean>) {
    showPanel.value = false
}
