/*
 * Drives the vendor terminal, paired as VENDOR1, through selling, card checks, reports and shifts.
 * Cards keeps each card's pipe-separated text in memory. In that text the third field is the
 * balance in thebe and the last is a counter raised by one per sale. Sales are checked on screen
 * in pula, in the card text, and in the JSON records under offline_transactions. Report tests seed
 * SYNCED records from two devices and two days to show which ones each report counts.
 */
package com.example.africancashless

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.africancashless.stubs.Cards
import com.sunmi.peripheral.printer.SunmiPrinterService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class VendorTest : AppTestSupport() {
    /**
     * The uppercase hex UID that Cards keys messages by.
     */
    private val card = "041A823AAB1C91"

    @Test
    fun sellsFromTheMenuAndByAmount() {
        pairAs("VENDOR1")
        Cards.write(card, "AC1|EVT2026|10000|1|000005")
        launch()
        click("Coke")
        see("1 x Coke")
        click("CLEAR")
        gone("1 x Coke")
        click("Beers")
        click("Lager")
        see("1 x Lager")
        click("BACK")
        click("Coke")
        click("Coke")
        see("2 x Coke")
        // The third "-" lowers Coke from 2 to 1 and the second "+" raises Lager from 1 to 2. With
        // Coke at P 15.00, P 65.00 means each Lager is P 25.00.
        compose.onAllNodesWithText("-")[2].performScrollTo().performClick()
        compose.onAllNodesWithText("+")[1].performScrollTo().performClick()
        see("1 x Coke")
        see("2 x Lager")
        see("TOTAL: P 65.00")

        click("CHARGE")
        see("REVIEW SALE")
        tap(card)
        see("PAYMENT APPROVED")
        see("Sale: P 65.00")
        see("Previous balance: P 100.00")
        see("Remaining balance: P 35.00")
        // The tap writes the card: 10000 − 6500 = 3500, and the counter steps from 000005 to
        // 000006.
        assertEquals("AC1|EVT2026|3500|1|000006", Cards.text(card))
        val sale = jsonRecords("MENU SALE").single()
        assertEquals(6500, sale.getInt("amountThebe"))
        assertEquals("UNSYNCED", sale.getString("status"))
        assertEquals(listOf("PARENT:3", "Lager", "Coke"),
            List(sale.getJSONArray("items").length()) { sale.getJSONArray("items").getJSONObject(it).getString("name") })
        // The counter is kept per event and device and rises by one per completed sale, so the
        // manual sale brings it to 2.
        assertEquals(1, prefs.getInt("order_counter_EVT2026_BAR-01", 0))
        click("DONE")
        see("TOTAL: P 0.00")

        click("MANUAL")
        type("Amount (P)", "12.5")
        click("CHARGE")
        tap(card)
        see("Sale: P 12.50")
        // The typed P 12.5 becomes 1250 thebe. The card drops to 3500 − 1250 = 2250 and its
        // counter reaches 000007.
        assertEquals(1250, jsonRecords("MANUAL SALE").single().getInt("amountThebe"))
        assertEquals("AC1|EVT2026|2250|1|000007", Cards.text(card))
        assertEquals(2, prefs.getInt("order_counter_EVT2026_BAR-01", 0))
    }

    @Test
    fun showsTheBalanceAndRefusesBadCards() {
        pairAs("VENDOR1")
        Cards.write(card, "AC1|EVT2026|10000|1|000005")
        // Refusal cases: a card for another event, a balance of 1000 against Coke's 1500, and text
        // not in the pipe format.
        Cards.write("04000000000001", "AC1|EVT2025|5000|1|000001")
        Cards.write("04000000000002", "AC1|EVT2026|1000|1|000001")
        Cards.write("04000000000003", "hello")
        launch()
        tap(card)
        see("CARD BALANCE")
        see("Balance: P 100.00")
        click("DONE")
        tap("04000000000001")
        see("CARD NOT FOR THIS EVENT")
        click("DONE")
        tap("04000000000003")
        see("INVALID CARD DATA")
        click("DONE")

        click("Coke")
        click("CHARGE")
        tap("04000000000002")
        see("INSUFFICIENT BALANCE")
        click("DONE")
        // The cart survives the refused payment, so the same sale can be charged again.
        see("1 x Coke")
        click("CHARGE")
        // On a read-only tag ShadowNdef.writeNdefMessage throws. The card text must then stay
        // unchanged and no record be stored.
        tap(card, readOnly = true)
        see("CARD WRITE FAILED")
        assertEquals("AC1|EVT2026|10000|1|000005", Cards.text(card))
        assertTrue(records().isEmpty())
    }

    @Test
    fun showsAndPrintsTodaysSalesOfThisDevice() {
        pairAs("VENDOR1")
        val now = System.currentTimeMillis()
        // Only S1 and S2 are today's BAR-01 sales. S3 belongs to another device and S4 is one day
        // earlier, so the report gives 2000 + 500 = P 25.00 over 2 transactions.
        prefs.edit().putStringSet("offline_transactions", setOf(
            sale("S1", "BAR-01", "MENU SALE", 2000, now),
            sale("S2", "BAR-01", "MANUAL SALE", 500, now),
            sale("S3", "BAR-02", "MENU SALE", 9900, now),
            sale("S4", "BAR-01", "MENU SALE", 700, now - 86_400_000L)
        )).commit()
        launch()
        click("DAILY SALES")
        see("Menu Sales: P 20.00")
        see("Manual Sales: P 5.00")
        see("TOTAL SALES: P 25.00")
        see("Transactions: 2")
        click("SHIFT DETAILS")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("TOTAL SALES: P 25.00"))
        click("PRINT")
        // Joining everything printed lets each line be found however printText calls split the
        // report.
        val report = SunmiPrinterService.printed.joinToString("") { it.text }
        listOf("DAILY SALES REPORT", "Device: BAR-01", "Menu Sales: P 20.00", "Manual Sales: P 5.00",
            "TOTAL SALES: P 25.00", "Transactions: 2").forEach { assertTrue(it, report.contains(it)) }
        click("BACK")
        see("CURRENT SALE")
    }

    @Test
    fun showsTheShiftSummaryAndStartsANewShift() {
        pairAs("VENDOR1")
        launch()
        click("END SHIFT")
        see("SHIFT SUMMARY")
        see("Device: BAR-01")
        see("Transactions: 0")
        see("Sales Total: P 0.00")
        click("CANCEL")
        see("CURRENT SALE")
        click("END SHIFT")
        click("CLOSE SHIFT")
        see("START SHIFT")
        click("START")
        see("CURRENT SALE")
        click("END SHIFT")
        see("Operator: OPERATOR")
    }

    @Test
    fun showsTheDeviceEventTotals() {
        pairAs("VENDOR1")
        val now = System.currentTimeMillis()
        // Event totals count this device on any day: S1 and yesterday's S2 give P 25.00, while
        // BAR-02's S3 is left out.
        prefs.edit().putStringSet("offline_transactions", setOf(
            sale("S1", "BAR-01", "MENU SALE", 2000, now),
            sale("S2", "BAR-01", "MANUAL SALE", 500, now - 86_400_000L),
            sale("S3", "BAR-02", "MENU SALE", 9900, now)
        )).commit()
        launch()
        click("DEVICE EVENT TOTALS")
        see("Transactions: 2")
        see("Total Sales: P 25.00")
        click("CLOSE")
        see("CURRENT SALE")
    }

    /**
     * Builds one record as the JSON string that offline_transactions holds, already marked SYNCED.
     */
    private fun sale(id: String, device: String, type: String, amount: Int, time: Long) = JSONObject()
        .put("transactionId", id).put("eventId", "EVT2026").put("deviceId", device).put("transactionType", type)
        .put("amountThebe", amount).put("status", "SYNCED").put("timestamp", time).toString()
}
