/*
 * Tests how the app uploads stored offline transactions to PosServer and reloads the vendor menu.
 * Most tests seed the offline_transactions preference set, launch, and then check two things: what
 * the server received and how the stored records changed. Records come as pipe-separated lines or
 * JSON objects. Both are expected to reach the server as JSON and stay stored with status SYNCED.
 * Two tests hold the server's lock so that a card operation is stored while an upload is still
 * waiting.
 */
package com.example.africancashless

import com.example.africancashless.stubs.Cards
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncTest : AppTestSupport() {
    @Test
    fun vendorRefreshesItsMenuFromTheServerOnOpening() {
        pairAs("VENDOR1")
        // Juice exists only in the copied data file that the restarted server reads, so seeing it
        // on screen shows that the menu was fetched again at launch.
        val devices = JSONObject(File("stubs/server/devices.json").readText())
        devices.getJSONObject("VENDOR1").getJSONObject("menu").getJSONArray("buttons")
            .put(JSONObject().put("name", "Juice").put("priceThebe", 1200).put("type", "PRODUCT").put("itemId", 9))
        server.close()
        startServer(File.createTempFile("devices", ".json").apply { writeText(devices.toString()) })
        launch()
        see("Juice")
    }

    @Test
    fun loadTerminalSendsEachRecordAsTransactionToJsonMakesItAndMarksItSynced() {
        pairAs("LOAD1")
        // The asserts below tie these fields to JSON keys: tag, type TOP UP, amount 5000, new
        // balance 4000, timestamp, operator "1", card fee 1000, wallet credit 4000, new-card true
        // and payment CASH. The 1000 fee plus the 4000 credit make up the 5000.
        val topUp = "T1|EVT2026|TOP UP BOOTH|LOAD-01|041A823AAB1C91|TOP UP|5000|0|4000|UNSYNCED|1766000000000|1|SH1|1000|4000|true||CASH"
        // A menu sale has another field order, with operator Neo and shift SH2 before the tag. The
        // same position therefore holds different keys in the two types.
        val menuSale = "T2|EVT2026|MAIN BAR|BAR-01|Neo|SH2|04AABB|MENU SALE|1500|5000|3500|UNSYNCED|1766000000001"
        val manualSale = JSONObject().put("transactionId", "T3").put("transactionType", "MANUAL SALE")
            .put("amountThebe", 700).put("status", "UNSYNCED").toString()
        prefs.edit().putStringSet("offline_transactions", setOf(topUp, menuSale, manualSale)).commit()
        launch()
        // Three uploads are awaited, one per record shape. Each is appended to PosServer's
        // transactions file as a JSON object.
        compose.waitUntil(5000) { server.transactions().size == 3 }

        val sent = server.transactions().associateBy { it.getString("transactionId") }
        with(sent.getValue("T1")) {
            assertEquals("TOP UP", getString("transactionType"))
            assertEquals("041A823AAB1C91", getString("tagUid"))
            assertEquals(5000, get("amountThebe"))
            assertEquals(4000, get("newBalance"))
            assertEquals("1", getString("operatorName"))
            assertEquals(1000, get("cardFeeThebe"))
            assertEquals(4000, get("walletCreditThebe"))
            assertEquals(true, get("isNewCard"))
            assertEquals("CASH", getString("paymentMethod"))
            assertEquals(1766000000000L, getLong("timestamp"))
        }
        with(sent.getValue("T2")) {
            assertEquals("MENU SALE", getString("transactionType"))
            assertEquals("Neo", getString("operatorName"))
            assertEquals("SH2", getString("shiftId"))
            assertEquals("04AABB", getString("tagUid"))
            assertEquals(1500, get("amountThebe"))
            assertEquals(3500, get("newBalance"))
        }
        assertEquals(700, sent.getValue("T3").get("amountThebe"))

        // Sync changes only the status. The pipe line keeps every other field, and the JSON record
        // gets SYNCED in place of UNSYNCED.
        waitFor { records().none { it.contains("UNSYNCED") } }
        assertTrue(records().contains(topUp.replace("UNSYNCED", "SYNCED")))
        assertTrue(records().contains(JSONObject(manualSale).put("status", "SYNCED").toString()))
    }

    @Test
    fun vendorSyncsPendingRecordsWhenOnline() {
        pairAs("VENDOR1")
        online()
        val sale = JSONObject().put("transactionId", "V1").put("eventId", "EVT2026").put("deviceId", "BAR-01")
            .put("transactionType", "MENU SALE").put("amountThebe", 1500).put("status", "UNSYNCED")
        prefs.edit().putStringSet("offline_transactions", setOf(sale.toString())).commit()
        launch()
        compose.waitUntil(5000) { server.transactions().any { it.getString("transactionId") == "V1" } }
        // The set must end up holding just this record with status SYNCED, with no UNSYNCED copy
        // left.
        waitFor { records() == listOf(sale.put("status", "SYNCED").toString()) }
    }

    @Test
    fun recordsStayUnsyncedWhileTheServerRefusesThem() {
        pairAs("LOAD1")
        // It has no transactionId, so PosServer answers its upload with 400. The record must stay
        // exactly as seeded and count as pending.
        val refused = JSONObject().put("transactionType", "CARD SALE").put("status", "UNSYNCED").toString()
        prefs.edit().putStringSet("offline_transactions", setOf(refused)).commit()
        launch()
        click("Card Sale")
        click("TRANSACTIONS")
        see("SYNC COMPLETE - 1 PENDING")
        see("Pending sync: 1")
        assertEquals(listOf(refused), records())
    }

    // The stand-in server holds each upload while the test owns its lock, so these card
    // operations are stored while an upload is in flight.
    @Test
    fun aSaleMadeWhileTheVendorSyncsIsKept() {
        pairAs("VENDOR1")
        online()
        Cards.write("041A823AAB1C91", "AC1|EVT2026|10000|1|000005")
        val pending = JSONObject().put("transactionId", "V1").put("transactionType", "MENU SALE").put("status", "UNSYNCED")
        prefs.edit().putStringSet("offline_transactions", setOf(pending.toString())).commit()
        // The sale is made and stored while V1's upload waits on the server. The checks after the
        // block show that marking V1 SYNCED keeps the record added meanwhile.
        synchronized(server) {
            launch()
            click("Coke")
            click("CHARGE")
            tap("041A823AAB1C91")
            see("PAYMENT APPROVED")
        }
        waitFor { records().contains(pending.put("status", "SYNCED").toString()) }
        // The new sale is the MENU SALE record with an items array, since V1 has none. Its 1500 is
        // one Coke.
        assertEquals(1500, jsonRecords("MENU SALE").single { it.has("items") }.getInt("amountThebe"))
    }

    @Test
    fun aTopUpMadeWhileTheLoadTerminalSyncsIsKept() {
        pairAs("LOAD1")
        Cards.write("04A1B2C3D4E5F6", "AC1|EVT2026|0|0|000000")
        val pending = "T1|EVT2026|TOP UP BOOTH|LOAD-01|04AABB|CASH OUT|500|900|400|UNSYNCED|1766000000000|OP001|SH1|0|0|false"
        prefs.edit().putStringSet("offline_transactions", setOf(pending)).commit()
        synchronized(server) {
            launch()
            type("PIN", "1234")
            click("UNLOCK")
            type("Amount (P)", "50")
            click("CASH")
            tap("04A1B2C3D4E5F6")
            see("TOP UP APPROVED")
        }
        waitFor { records().contains(pending.replace("UNSYNCED", "SYNCED")) }
        // The typed P 50 becomes 5000 thebe and the blank card gets 4000, the same split as T1's
        // 1000 card fee. The record is still UNSYNCED.
        assertTrue(records().any { it.contains("|04A1B2C3D4E5F6|TOP UP|5000|0|4000|UNSYNCED|") })
    }
}
