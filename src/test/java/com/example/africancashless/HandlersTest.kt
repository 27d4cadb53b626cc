/*
 * Calls the screen handler functions directly with Compose state holders, without an activity, and
 * checks the state each one leaves behind. The first test covers basket edits and how a payment
 * result is finished. The second covers load-terminal tab switching, PIN checks, opening a load
 * shift and arming an amount. The third stores shift closures and runs the operator PIN flow,
 * which loads the menu from PosServer.
 */
package com.example.africancashless

import android.content.Context
import android.content.DialogInterface
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HandlersTest : AppTestSupport() {
    /**
     * Lets typed holders such as state<PaymentResult?>(...) stay short.
     */
    private fun <T> state(value: T) = mutableStateOf(value)

    @Test
    fun vendorHandlersEditTheBasketAndClearItOnlyAfterAnApprovedPayment() {
        // The second argument is the price in thebe: Coke at 1500 prints as P 15.00 in PrintTest.
        val coke = Product("Coke", 1500, "PRODUCT", "", 1)
        val water = Product("Water", 1000, "PRODUCT", "", 2)
        val beers = Product("Beers", 0, "FOLDER", """[{"name":"Lager"}]""", 3)
        val basket = state(listOf<BasketItem>())
        val menu = state("")
        // Two taps on the same product merge into one line of quantity 2. Tapping a FOLDER adds
        // nothing and only puts its buttonsJson into menu.
        tapProduct(coke, menu, basket)
        tapProduct(coke, menu, basket)
        tapProduct(beers, menu, basket)
        assertEquals(listOf(BasketItem(coke, 2)), basket.value)
        assertEquals(beers.buttonsJson, menu.value)
        closeFolder(menu)
        assertEquals("", menu.value)

        // Decreasing takes one off the quantity, and at quantity 1 it drops the line altogether.
        decreaseBasketItem(BasketItem(coke, 2), basket)
        assertEquals(listOf(BasketItem(coke, 1)), basket.value)
        decreaseBasketItem(BasketItem(coke, 1), basket)
        assertEquals(emptyList<BasketItem>(), basket.value)
        basket.value = listOf(BasketItem(coke), BasketItem(water))
        // Removing drops the matching line and keeps the others in order.
        removeBasketItem(BasketItem(coke), basket)
        assertEquals(listOf(BasketItem(water)), basket.value)
        clearBasket(basket)
        assertEquals(emptyList<BasketItem>(), basket.value)

        val amount = state("")
        onManualAmountChange(amount, "12.50")
        basket.value = listOf(BasketItem(water))
        // A declined result keeps both basket and amount but still clears the shown result.
        val declined = PaymentResult(false, "INSUFFICIENT BALANCE")
        val result = state<PaymentResult?>(declined)
        finishPayment(declined, basket, amount, result)
        assertEquals(listOf(BasketItem(water)) to "12.50", basket.value to amount.value)
        assertEquals(null, result.value)
        // Only an approved result empties the basket and the typed amount.
        val approved = PaymentResult(true, "PAYMENT APPROVED", 1000)
        finishPayment(approved, basket, amount, result)
        assertEquals(emptyList<BasketItem>() to "", basket.value to amount.value)

        val logout = state(false)
        val report = state(false)
        val loan = state(true)
        // The request and open handlers set their flag true, and the close handlers set it false.
        requestLogout(logout)
        openSalesReport(report)
        closeAssignLoan(loan)
        assertEquals(listOf(true, true, false), listOf(logout.value, report.value, loan.value))
        closeSalesReport(report)
        assertFalse(report.value)
    }

    @Test
    fun loadTerminalHandlersCheckPinsAndActOnlyOnPositiveAmounts() {
        // The tab index is 1 for top-up and 2 for cash out, and switching to either clears any
        // typed amount.
        val type = state(3)
        val amount = state("5")
        selectTopUp(type, amount)
        assertEquals(1 to "", type.value to amount.value)
        amount.value = "5"
        selectCashOut(type, amount)
        assertEquals(2 to "", type.value to amount.value)
        val voidUnlocked = state(true)
        val voidTarget = state<String?>("T1")
        // Void moves to tab 3, locks void again and drops the chosen target, whatever the PIN,
        // error and amount holders held.
        selectVoid(type, state("1"), voidUnlocked, state("99"), state("x"), voidTarget)
        assertEquals(Triple(3, false, null), Triple(type.value, voidUnlocked.value, voidTarget.value))
        // Sale is tab 0.
        selectSale(type, amount)
        assertEquals(0, type.value)

        prefs.edit().putString("cash_out_pin", "5555").putString("void_pin", "9999").commit()
        val pin = state("1111")
        val unlocked = state(false)
        val error = state("")
        // A wrong PIN leaves it locked with an error. The right one unlocks and clears both the
        // typed PIN and the error.
        verifyCashOutPin(prefs, pin, unlocked, error)
        assertEquals(false to "INVALID CASH OUT PIN", unlocked.value to error.value)
        onCashOutPinChange(pin, error, "5555")
        verifyCashOutPin(prefs, pin, unlocked, error)
        assertEquals(Triple(true, "", ""), Triple(unlocked.value, pin.value, error.value))
        unlocked.value = false
        // The cash-out PIN 5555 does not open void, because void checks the separate void_pin key.
        verifyVoidPin(prefs, pin.apply { value = "5555" }, unlocked, error)
        assertEquals(false to "INVALID ADMIN PIN", unlocked.value to error.value)
        onVoidPinChange(pin, error, "9999")
        verifyVoidPin(prefs, pin, unlocked, error)
        assertTrue(unlocked.value)

        // Each operator is (index, id, name) paired with its PIN, and the PIN typed alone picks
        // the operator, so 4321 logs in OP002 Kagiso.
        val operators = listOf(Triple("1", "OP001", "Neo") to "1234", Triple("2", "OP002", "Kagiso") to "4321")
        val loadPin = state("0000")
        val operatorId = state("")
        val operatorName = state("")
        val shiftNo = state("")
        val started = state(false)
        val open = { openLoadShift(operators, "V", "T", prefs, loadPin, operatorId, operatorName, shiftNo, started, state(false), error) }
        open()
        assertEquals("INCORRECT PIN", error.value)
        onLoadPinChange(loadPin, "4321")
        open()
        assertEquals(listOf("OP002", "Kagiso", ""), listOf(operatorId.value, operatorName.value, error.value))
        // A new shift number has 8 characters. Opening again with the same operator keeps the
        // shift already open.
        assertEquals(8, shiftNo.value.length)
        assertTrue(started.value)
        val firstShift = shiftNo.value
        loadPin.value = "4321"
        open()
        assertEquals(firstShift, shiftNo.value)

        val ready = state(false)
        // 0.004 is too small to arm the charge, while 12.345 does arm it, so extra decimals alone
        // are not refused.
        onAmountChange(amount, "0.004")
        armCharge(amount, ready)
        assertFalse(ready.value)
        amount.value = "12.345"
        armCharge(amount, ready)
        assertTrue(ready.value)
        val method = state("")
        val confirm = state(false)
        // A non-numeric amount leaves both method and confirm untouched.
        chooseCashPayment(state("abc"), method, confirm)
        assertEquals("" to false, method.value to confirm.value)
        chooseCashPayment(amount, method, confirm)
        assertEquals("CASH" to true, method.value to confirm.value)
        chooseCardPayment(amount, method, confirm)
        assertEquals("CARD", method.value)

        val reports = state(false)
        val closeShift = state(false)
        openReports(reports)
        requestCloseShift(closeShift)
        assertTrue(reports.value && closeShift.value)
    }

    @Test
    fun shiftRecordsAreStoredAndTheShiftFieldsReset() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val operator = state("")
        val shift = state("")
        // A single operator with PIN 1234 on vendor V1, terminal T1.
        val open = { openLoadShift(listOf(Triple("1", "OP001", "Neo") to "1234"), "V1", "T1", prefs, state("1234"),
            state(""), operator, shift, state(false), state(false), state("")) }
        open()
        val firstShift = shift.value
        val amount = state(500)
        val tab = state(3)
        val dialog = state(true)
        val noDialog = object : DialogInterface {
            override fun cancel() {}
            override fun dismiss() {}
        }
        // Closing stores one record in closed_load_shifts that begins
        // vendor|terminal|operator|shift|. It also removes the active_load_shift key for that
        // triple and resets the shift fields, with the tab going back to 1.
        saveShiftClosure("V1", "T1", prefs, context, operator, shift, state("04AA"), state(true), state(true),
            state(true), state("5"), state("T"), state("S"), amount, state(1), state(2), tab, dialog, noDialog, 0)
        assertTrue(prefs.getStringSet("closed_load_shifts", null)!!.single().startsWith("V1|T1|Neo|$firstShift|"))
        assertFalse(prefs.contains("active_load_shift_V1_T1_Neo"))
        assertEquals(listOf("", "", 0, 1, false), listOf(operator.value, shift.value, amount.value, tab.value, dialog.value))
        // Reopening after the closure yields a different shift number.
        open()
        assertNotEquals(firstShift, shift.value)

        val shiftDialog = state(true)
        val operatorScreen = state(true)
        // A completed record begins with the shift, then event, vendor, device, operator, a count
        // and a total, and both flags are cleared.
        onShiftClosed("EVT2026", "7", "BAR-01", 3, 4500, prefs, state("SH2"), state("Ann"), shiftDialog, operatorScreen)
        assertTrue(prefs.getStringSet("completed_shifts", null)!!.single().startsWith("SH2|EVT2026|7|BAR-01|Ann|3|4500|"))
        assertFalse(shiftDialog.value || operatorScreen.value)

        val operatorPin = state("")
        val pairingError = state("old")
        val menu = state("{}")
        // Typing a code also clears a stale pairing error.
        onCodeEntered(operatorPin, pairingError, "2222")
        assertEquals("2222" to "", operatorPin.value to pairingError.value)
        // VENDOR1 is looked up through PosServer, where PIN 2222 is refused and 1111 gives
        // Operator 1 with a new 8-character shift.
        onOperatorPinConfirmed("VENDOR1", operatorPin, operator, shift, prefs, menu, operatorScreen, pairingError)
        assertEquals("INVALID OPERATOR PIN", pairingError.value)
        operatorPin.value = "1111"
        onOperatorPinConfirmed("VENDOR1", operatorPin, operator, shift, prefs, menu, operatorScreen, pairingError)
        assertEquals(listOf("Operator 1", "", ""), listOf(operator.value, operatorPin.value, pairingError.value))
        assertEquals(8, shift.value.length)
        assertTrue(operatorScreen.value)
        // The menu arrives asynchronously and is also kept in prefs under menu_json.
        waitFor { menu.value.contains("Coke") }
        assertEquals(menu.value, prefs.getString("menu_json", null))

        dismissShiftDialog(operatorScreen)
        // The flag is set true inline so that clearFlag visibly resets it.
        clearFlag(shiftDialog.apply { value = true })
        assertFalse(operatorScreen.value || shiftDialog.value)
    }
}
