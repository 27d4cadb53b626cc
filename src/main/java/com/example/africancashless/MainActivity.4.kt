/*
 * Event handlers and small composables for a vendor point-of-sale screen. Each one receives the
 * Compose state holders it needs as parameters and passes them, with fixed or derived values, to
 * vendorPOS helper functions, so the caller owns all state. Two of them build plain-text receipts
 * with buildString and hand them to printSunmiReceipt: a per-device daily total and a per-payment
 * receipt. The others handle tab selection, product taps that either open a folder or add to the
 * basket, basket edits, amount input, and the logout and report flags.
 */
package com.example.africancashless

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import java.util.Date
import java.util.Locale

// Prints the device's daily sales totals; amounts are in thebe and shown in pula.
fun vendorPOSLambda150Lambda147Lambda146(
    context: android.content.Context,
    eventName: String,
    vendorUserId: String,
    deviceId: String,
    totalMenuSalesThebe: Int,
    totalManualSalesThebe: Int,
    totalSalesThebe: Int,
    transactionCount: Int
) {
    // A new SimpleDateFormat is built on each call with the default locale, giving a day-first,
    // 24-hour stamp of the moment of printing, not of any sale.
    val timestamp = java.text.SimpleDateFormat(
        "dd/MM/yyyy HH:mm",
        Locale.getDefault()
    ).format(
        Date()
    )
    // Thebe are divided by 100.0 and printed with two decimals, so 123456 becomes "P 1234.56". The
    // total is printed as passed in, not summed from the menu and manual figures.
    val receipt = buildString {
        appendLine("AFRICAN CASHLESS")
        appendLine("DAILY SALES REPORT")
        appendLine("------------------------------")
        appendLine("Event: $eventName")
        appendLine("Vendor: $vendorUserId")
        appendLine("Device: $deviceId")
        appendLine("Printed: $timestamp")
        appendLine("------------------------------")
        appendLine("Menu Sales: P %.2f".format(totalMenuSalesThebe / 100.0))
        appendLine("Manual Sales: P %.2f".format(totalManualSalesThebe / 100.0))
        appendLine("------------------------------")
        appendLine("TOTAL SALES: P %.2f".format(totalSalesThebe / 100.0))
        appendLine("Transactions: $transactionCount")
        appendLine("------------------------------")
        appendLine("DEVICE DAILY TOTALS")
        appendLine("NOT FINAL RECONCILIATION")
    }
    // Printing happens only after the whole receipt string is built.
    printSunmiReceipt(
        context = context,
        receipt = receipt
    )
}

fun vendorPOSLambda150Lambda149Lambda148(
    showSalesReportState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Passes false to vendorPOSLambda96, where vendorPOSLambda193Lambda192Lambda191 passes true
    // for the same state.
    vendorPOSLambda96(
        showSalesReportState,
        false
    )
}

fun vendorPOSLambda154Lambda153Lambda152(
    showAssignLoanState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Passes false for the assign-loan state through vendorPOSLambda93.
    vendorPOSLambda93(
        showAssignLoanState,
        false
    )
}

// Prints the receipt of a payment; the order number is printed only when enabled and set.
fun vendorPOSLambda162Lambda159Lambda158(
    context: android.content.Context,
    prefs: android.content.SharedPreferences,
    eventName: String,
    vendorUserId: String,
    deviceId: String,
    paymentResult: PaymentResult,
    orderNumberCounter: androidx.compose.runtime.MutableIntState,
    receiptTimeState: androidx.compose.runtime.MutableState<String>,
    basketItemsState: androidx.compose.runtime.MutableState<
        List<BasketItem>
    >
) {
    val receiptText = buildString {
        appendLine("AFRICAN CASHLESS")
        appendLine("SALES RECEIPT")
        // The preference is read each time a receipt is built. A missing key counts as false, so
        // the order block is left out unless it is enabled.
        val orderPrintingEnabled =
            prefs.getBoolean(
                "order_printing_enabled",
                false
            )
        // Both conditions must hold. A counter value of zero or below skips the block, and &&
        // means vendorPOSLambda89 is only read when printing is enabled.
        if (orderPrintingEnabled &&
            vendorPOSLambda89(
                orderNumberCounter
            ) > 0
        ) {
            appendLine(
                "=============================="
            )
            appendLine(
                "       ORDER NUMBER"
            )
            // %03d pads to at least three digits, so 7 prints as "007" and 1234 stays "1234".
            appendLine(
                "          %03d".format(
                    vendorPOSLambda89(
                        orderNumberCounter
                    )
                )
            )
            appendLine(
                "=============================="
            )
        }
        appendLine("------------------------------")
        appendLine("Event: $eventName")
        appendLine("Vendor: $vendorUserId")
        appendLine("Device: $deviceId")
        // The date comes from receiptTimeState, not the current clock, unlike the daily report.
        appendLine("Date: ${vendorPOSLambda86(receiptTimeState)}")
        appendLine("------------------------------")
        // An empty basket is treated as a manual-amount sale, and no item lines are printed.
        if (vendorPOSLambda83(basketItemsState).isEmpty()) {
            appendLine("MANUAL SALE")
        } else {
            vendorPOSLambda83(basketItemsState).forEach { item ->
                appendLine("${item.quantity} x ${item.product.name}")
                // The line total is price times quantity in thebe, so 2 × 1500 prints "P 30.00".
                appendLine(
                    "  P %.2f".format(
                        (
                            item.product.priceThebe *
                            item.quantity
                        ) /
                            100.0
                    )
                )
            }
        }
        appendLine("------------------------------")
        // The paid amount and balance come from paymentResult, not from summing the basket lines
        // above.
        appendLine("TOTAL PAID: P %.2f".format(paymentResult.amountThebe / 100.0))
        appendLine("REMAINING BALANCE: P %.2f".format(paymentResult.newBalance / 100.0))
        appendLine("Transaction: ${paymentResult.transactionId}")
        appendLine("------------------------------")
        appendLine("PAYMENT APPROVED")
    }
    printSunmiReceipt(
        context = context,
        receipt = receiptText
    )
}

fun vendorPOSLambda162Lambda161Lambda160(
    paymentResult: PaymentResult,
    basketItemsState: androidx.compose.runtime.MutableState<List<BasketItem>>,
    amountInputState: androidx.compose.runtime.MutableState<String>,
    paymentResultState: androidx.compose.runtime.MutableState<PaymentResult?>
) {
    // Only an approved payment clears the basket and the typed amount, so after a decline the same
    // basket remains for another attempt.
    if (paymentResult.approved) {
        vendorPOSLambda66(basketItemsState, emptyList())
        vendorPOSLambda78(
            amountInputState,
            ""
        )
    }
    // The stored result is cleared whether or not the payment was approved.
    vendorPOSLambda81(
        paymentResultState,
        null
    )
}

@Composable
fun vendorPOSLambda193Lambda168(
    selectedTabState: androidx.compose.runtime.MutableState<Int>
) {
    // Tab indices 0 and 1 are compared with the value read through vendorPOSLambda74, and a click
    // writes that index back through vendorPOSLambda75.
    Tab(
        selected = vendorPOSLambda74(selectedTabState) == 0,
        onClick = {
            vendorPOSLambda75(selectedTabState, 0)
        },
        text = {
            Text("Sell Drink")
        }
    )
    Tab(
        selected = vendorPOSLambda74(selectedTabState) == 1,
        onClick = {
            vendorPOSLambda75(selectedTabState, 1)
        },
        text = {
            Text("Manual Sale")
        }
    )
}

fun vendorPOSLambda193Lambda170Lambda169(
    currentMenuState: androidx.compose.runtime.MutableState<String>
) {
    // Passes an empty string as the current menu, unlike the folder tap, which passes the folder's
    // subMenuJson.
    vendorPOSLambda47(
        currentMenuState,
        ""
    )
}

// A folder opens its sub-menu; any other product goes into the basket.
fun vendorPOSLambda193Lambda176Lambda175Lambda174Lambda172Lambda171(
    product: Product,
    currentMenuState: androidx.compose.runtime.MutableState<String>,
    basketItemsState: androidx.compose.runtime.MutableState<List<BasketItem>>
) {
    // The comparison is exact and case-sensitive. Any other type, including an unrecognised one,
    // goes to the basket.
    if (product.type == "FOLDER") {
        vendorPOSLambda47(
            currentMenuState,
            product.subMenuJson
        )
    } else {
        vendorPOSAddProduct(
            basketItemsState,
            product
        )
    }
}

@Composable
fun RowScope.vendorPOSLambda193Lambda176Lambda175Lambda174Lambda173(
    product: Product
) {
    // Folders show only their name. Other products add their price in pula on a second line.
    Text(
        text =
            if (product.type == "FOLDER") {
                product.name
            } else {
                product.name +
                    "\nP %.2f".format(
                        product.priceThebe /
                            100.0
                    )
            },
        fontSize = 12.sp
    )
}

fun vendorPOSLambda193Lambda184Lambda183Lambda182Lambda179Lambda178(
    item: BasketItem,
    basketItemsState: androidx.compose.runtime.MutableState<List<BasketItem>>
) {
    // Hands the item's product, not the BasketItem itself, to vendorPOSDecreaseProduct.
    vendorPOSDecreaseProduct(
        basketItemsState,
        item.product
    )
}

fun vendorPOSLambda193Lambda184Lambda183Lambda182Lambda181Lambda180(
    item: BasketItem,
    basketItemsState: androidx.compose.runtime.MutableState<List<BasketItem>>
) {
    // Like the decrease handler, this passes item.product, here to vendorPOSRemoveProduct.
    vendorPOSRemoveProduct(
        basketItemsState,
        item.product
    )
}

fun vendorPOSLambda193Lambda186Lambda185(
    basketItemsState: androidx.compose.runtime.MutableState<List<BasketItem>>
) {
    // Empties only the basket. The amount input and payment result are left as they are.
    vendorPOSLambda66(basketItemsState, emptyList())
}

fun vendorPOSLambda193Lambda188Lambda187(
    amountInputState: androidx.compose.runtime.MutableState<String>,
    text: String
) {
    // Forwards the field's text unchanged, with no filtering or parsing here.
    vendorPOSLambda78(
        amountInputState,
        text
    )
}

fun vendorPOSLambda193Lambda190Lambda189(
    showLogoutConfirmState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Passes true to the logout-confirm state through vendorPOSLambda51.
    vendorPOSLambda51(
        showLogoutConfirmState,
        true
    )
}

fun vendorPOSLambda193Lambda192Lambda191(
    showSalesReportState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Passes true to the same sales-report state that vendorPOSLambda150Lambda149Lambda148 sets to
    // false.
    vendorPOSLambda96(
        showSalesReportState,
        true
    )
}
