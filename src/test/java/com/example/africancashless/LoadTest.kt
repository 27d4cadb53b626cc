/*
 * Drives the load terminal's screens end to end after pairing as LOAD1: top-ups, card sales, cash
 * outs, voids, the transaction list and the shift cash-up. Card contents are written and read as
 * pipe text through Cards, such as AC1|EVT2026|4000|1|000001. The third field there is the balance
 * in thebe, the fourth turns from 0 to 1 on activation, and the fifth counts up by one with each
 * transaction. Stored records are split on | and read by field index.
 */
package com.example.africancashless

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.africancashless.stubs.Cards
import com.sunmi.peripheral.printer.SunmiPrinterService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoadTest : AppTestSupport() {
    private val card = "04A1B2C3D4E5F6"

    @Before
    fun pair() = pairAs("LOAD1")

    /**
     * The cashier PIN is 1234, and waiting for the amount prompt makes sure the field exists
     * before typing.
     */
    private fun unlockTopUp() {
        type("PIN", "1234")
        click("UNLOCK")
        see("Enter amount to add")
    }

    /**
     * The amount is typed and a method chosen before the tap that completes the top-up.
     */
    private fun topUp(amount: String, method: String, uid: String) {
        type("Amount (P)", amount)
        click(method)
        tap(uid)
    }

    private fun charge(amount: String, uid: String) {
        type("Amount (P)", amount)
        click("CHARGE CARD")
        tap(uid)
    }

    private fun unlock(tab: String, pin: String) {
        click(tab)
        type("PIN", pin)
        click("UNLOCK")
    }

    @Test
    fun topsUpWithTheCashierPinTakingTheFeeOnANewCard() {
        // A card of this event with flag 0 pays the fee on its first top-up. P50 cash gives 5000
        // minus a 1000 fee, so 4000, and the flag becomes 1. The later P20 adds 2000 with no fee,
        // giving 6000.
        Cards.write(card, "AC1|EVT2026|0|0|000000")
        launch()
        see("TOP UP LOCKED")
        type("PIN", "0000")
        click("UNLOCK")
        see("Incorrect PIN")
        unlockTopUp()
        topUp("50", "CASH", card)
        see("TOP UP APPROVED")
        see("P 40.00")
        assertEquals("AC1|EVT2026|4000|1|000001", Cards.text(card))
        click("OK")
        topUp("20", "CARD", card)
        see("P 60.00")
        assertEquals("AC1|EVT2026|6000|1|000002", Cards.text(card))
        // Field 10 is the timestamp, so the cash top-up sorts first. Field 13 is the fee in thebe,
        // field 15 is true only on the record that took the fee, and field 17 is the payment
        // method.
        val fields = records().map { it.split("|") }.sortedBy { it[10] }
        assertEquals(listOf("1000", "0"), fields.map { it[13] })
        assertEquals(listOf("true", "false"), fields.map { it[15] })
        assertEquals(listOf("CASH", "CARD"), fields.map { it[17] })
    }

    @Test
    fun activatesBlankCardsRefusesLowAmountsAndRestartsOldEventCards() {
        // Card 11 is never written, card 12 holds this event with flag 0, and card 13 holds the
        // older EVT2025 event.
        Cards.write("04000000000012", "AC1|EVT2026|0|0|000000")
        Cards.write("04000000000013", "AC1|EVT2025|9000|1|000010")
        launch()
        unlockTopUp()
        topUp("50", "CASH", "04000000000011")
        see("NEW CARD ACTIVATED")
        assertEquals("AC1|EVT2026|4000|1|000001", Cards.text("04000000000011"))
        click("OK")
        // P10 on an unwritten card is refused. The same P10 stays typed and is refused again on
        // card 12, whose flag is 0.
        topUp("10", "CASH", "04000000000014")
        see("AMOUNT TOO LOW")
        click("OK")
        tap("04000000000012")
        see("AMOUNT TOO LOW")
        click("OK")
        type("Amount (P)", "50")
        // The EVT2025 card is restarted as a new one: its 9000 balance and counter 000010 are
        // replaced by 4000 after the fee, with counter 000001.
        tap("04000000000013")
        see("TOP UP APPROVED")
        assertEquals("AC1|EVT2026|4000|1|000001", Cards.text("04000000000013"))
    }

    @Test
    fun sellsOnActiveCardsUpToTheBalanceAndShowsTheBalanceWhenNothingIsArmed() {
        Cards.write(card, "AC1|EVT2026|10000|1|000001")
        Cards.write("04000000000011", "AC1|EVT2026|5000|0|000001")
        launch()
        click("Card Sale")
        // With no amount armed, a tap only shows the balance.
        tap(card)
        see("CARD BALANCE")
        see("Balance: P 100.00")
        click("OK")
        type("Amount (P)", "20")
        click("CHARGE CARD")
        see("TAP CARD NOW")
        tap(card)
        see("CARD SALE APPROVED")
        see("P 80.00")
        assertEquals("AC1|EVT2026|8000|1|000002", Cards.text(card))
        click("OK")
        // Charging the whole remaining P80 is allowed and leaves P 0.00. The card with flag 0 is
        // then refused.
        charge("80", card)
        see("P 0.00")
        click("OK")
        charge("5", "04000000000011")
        see("CARD NOT ACTIVE")
    }

    @Test
    fun cashesOutWithTheCashOutPin() {
        Cards.write(card, "AC1|EVT2026|10000|1|000001")
        launch()
        // Cash out needs 5555, not the cashier PIN 1111. P30 leaves 7000, and P100 is then more
        // than the P70 left.
        unlock("Cash Out", "1111")
        see("Incorrect PIN")
        type("PIN", "5555")
        click("UNLOCK")
        type("Cash out amount (P)", "30")
        tap(card)
        see("CASH OUT APPROVED")
        assertEquals("AC1|EVT2026|7000|1|000002", Cards.text(card))
        click("OK")
        unlock("Cash Out", "5555")
        type("Cash out amount (P)", "100")
        tap(card)
        see("INSUFFICIENT BALANCE")
    }

    @Test
    fun voidsTheLastCardSaleOfTheSameCard() {
        Cards.write(card, "AC1|EVT2026|10000|1|000001")
        Cards.write("04000000000011", "AC1|EVT2026|10000|1|000001")
        launch()
        click("Card Sale")
        charge("20", card)
        click("OK")
        // The void PIN is 9999. The first tap picks the card whose last sale is voided, and the
        // tap after CONFIRM VOID must be that same card.
        unlock("Void", "1111")
        see("Incorrect PIN")
        type("PIN", "9999")
        click("UNLOCK")
        tap("04000000000011")
        see("NO CARD SALE FOUND")
        tap(card)
        see("LAST CARD SALE")
        see("Amount: P20.00")
        click("CONFIRM VOID")
        tap("04000000000011")
        see("WRONG CARD - TAP ORIGINAL CARD")
        tap(card)
        see("REVERSAL APPROVED")
        // The reversal restores the P20, giving 10000, and the sale and reversal bring the counter
        // from 000001 to 000003. The stored record has REVERSAL in field 5.
        assertEquals("AC1|EVT2026|10000|1|000003", Cards.text(card))
        assertTrue(records().any { it.split("|")[5] == "REVERSAL" })
    }

    @Test
    fun listsTheTransactionsNewestFirstByFilter() {
        // Four pipe records and one JSON MENU SALE, with timestamps 1 to 5 ms apart, all kept in
        // one set.
        val time = 1_766_000_000_000L
        prefs.edit().putStringSet("offline_transactions", setOf(
            "T1|EVT2026|TOP UP BOOTH|LOAD-01|$card|TOP UP|5000|0|4000|SYNCED|${time + 1}|1|SH|1000|4000|true||CASH",
            "S2|EVT2026|TOP UP BOOTH|LOAD-01|$card|CARD SALE|1000|4000|3000|SYNCED|${time + 2}|1|SH|0|0|false",
            "C3|EVT2026|TOP UP BOOTH|LOAD-01|$card|CASH OUT|500|3000|2500|SYNCED|${time + 3}|1|SH|0|0|false",
            "R4|EVT2026|TOP UP BOOTH|LOAD-01|$card|REVERSAL|1000|2500|3500|SYNCED|${time + 4}|1|SH|0|0|false|S2",
            JSONObject().put("transactionId", "M5").put("eventId", "EVT2026").put("tagUid", card)
                .put("transactionType", "MENU SALE").put("amountThebe", 1500).put("status", "SYNCED")
                .put("timestamp", time + 5).toString()
        )).commit()
        launch()
        click("Card Sale")
        click("TRANSACTIONS")
        see("Stored offline: 5")
        // Compares vertical positions in the root, where newer records sit higher.
        val top = { id: String -> compose.onNodeWithText("Transaction: $id").fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("M5") < top("R4") && top("R4") < top("C3") && top("S2") < top("T1"))
        // The first match is clicked because the filter's text can also appear in the rows. Each
        // filter leaves exactly its own record visible, and BAR SALES shows the JSON MENU SALE.
        mapOf("CARD SALE" to "S2", "TOP UP" to "T1", "CASH OUT" to "C3", "REVERSAL" to "R4", "BAR SALES" to "M5")
            .forEach { (filter, id) ->
                compose.onAllNodesWithText(filter)[0].performClick()
                listOf("T1", "S2", "C3", "R4", "M5").forEach {
                    assertEquals("$filter: $it", it == id, compose.onAllNodesWithText("Transaction: $it").fetchSemanticsNodes().isNotEmpty())
                }
            }
    }

    @Test
    fun cashesUpPrintsAndEndsTheShift() {
        Cards.write(card, "AC1|EVT2026|0|0|000000")
        // The OLD record of OLDSHIFT is left out of the totals below.
        prefs.edit().putStringSet("offline_transactions", setOf(
            "OLD|EVT2026|TOP UP BOOTH|LOAD-01|$card|TOP UP|9900|0|8900|SYNCED|1|1|OLDSHIFT|1000|8900|true||CASH"
        )).commit()
        launch()
        unlockTopUp()
        topUp("50", "CASH", card)
        click("OK")
        topUp("20", "CARD", card)
        click("OK")
        unlock("Cash Out", "5555")
        type("Cash out amount (P)", "30")
        tap(card)
        click("OK")
        click("Card Sale")
        click("SHIFT CASH UP")
        // These figures come from this shift's steps: cash P50 plus card P20 makes P70, the fee is
        // the one P10 taken on the first top-up, and the cash out is P30.
        val figures = listOf("Cash Top-Ups: P 50.00", "Card Top-Ups: P 20.00", "TOTAL TOP-UPS: P 70.00",
            "Card Fees: P 10.00", "Cash Outs: P 30.00")
        figures.forEach { see(it) }
        click("CASH UP SUMMARY")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("TOTAL TOP-UPS: P 70.00"))
        click("PRINT")
        // Joins every printed call, since the report may be printed in several parts.
        val report = SunmiPrinterService.printed.joinToString("") { it.text }
        (figures + listOf("SHIFT CASH-UP REPORT", "Operator: Neo", "Device: LOAD-01")).forEach { assertTrue(it, report.contains(it)) }
        click("END SHIFT")
        see("TOP UP LOCKED")
    }
}
