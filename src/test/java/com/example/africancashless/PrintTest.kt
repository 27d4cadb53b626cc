/*
 * Checks receipt output on two printers. One is a Bluetooth printer picked from the bonded
 * devices, whose bytes are read back from the shadow socket's output stream. The other is the
 * Sunmi printer service, whose printed list keeps the text, alignment and font size of each call.
 */
package com.example.africancashless

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.africancashless.stubs.Cards
import com.sunmi.peripheral.printer.PrintedText
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class PrintTest : AppTestSupport() {
    @Test
    fun printsTheReceiptOnTheBluetoothPrinterChosenFromThePairedDevices() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The connect permission plus one bonded, named device gives the picker exactly one entry.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("Receipt Printer")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        pairAs("VENDOR1")
        Cards.write("041A823AAB1C91", "AC1|EVT2026|10000|1|000005")
        launch()
        click("Coke")
        click("CHARGE")
        tap("041A823AAB1C91")
        click("PRINT RECEIPT")
        // Picking item 0 stores the printer type and MAC, and the second PRINT RECEIPT then prints
        // to that printer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("BLUETOOTH", prefs.getString("printer_type", null))
        assertEquals("00:11:22:33:44:55", prefs.getString("printer_mac_address", null))

        click("PRINT RECEIPT")
        // Reads the sink of the shadow RFCOMM socket for the standard Serial Port Profile UUID.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        val received = StringBuilder()
        // Drains whatever bytes are available on each poll until the transaction line has arrived.
        waitFor {
            received.append(String(sink.readNBytes(sink.available())))
            received.contains("Transaction:")
        }
        // The receipt must carry the id of the single stored MENU SALE.
        val transactionId = jsonRecords("MENU SALE").single().getString("transactionId")
        listOf("Gaborone Jazz Festival", "MAIN BAR", "Device: BAR-01", "Order: 1", "Date: ", "1 x Coke  P 15.00",
            "TOTAL: P 15.00", "Transaction: $transactionId").forEach { assertTrue(it, received.contains(it)) }
    }

    @Test
    fun printsTheOrderNumberLargeAndCentredOnlyWhenOrderPrintingIsEnabled() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val result = PaymentResult(true, "PAYMENT APPROVED", 1500, 5000, 3500, "AB12CD34")
        val items = mutableStateOf(listOf(BasketItem(Product("Coke", 1500, "PRODUCT", "", 1))))
        val print = {
            printPaymentReceipt(context, prefs, "Fest", "MAIN BAR", "BAR-01", result,
                mutableIntStateOf(7), mutableStateOf("18/12/2026 10:00"), items)
        }
        // With order printing on, the output is split into three calls. The order number 7 is
        // zero-padded to 007 and printed at alignment 1 and size 48f, between two blocks at
        // alignment 0 and size 24f.
        prefs.edit().putBoolean("order_printing_enabled", true).commit()
        print()
        val (before, number, after) = SunmiPrinterService.printed
        assertTrue(before.text.endsWith("ORDER NUMBER\n"))
        assertEquals(PrintedText("007\n", 1, 48f), number)
        assertTrue(after.text.startsWith("====="))
        assertTrue(after.text.contains("1 x Coke") && after.text.contains("TOTAL PAID: P 15.00"))
        assertEquals(listOf(0 to 24f, 0 to 24f), listOf(before, after).map { it.alignment to it.fontSize })

        SunmiPrinterService.printed.clear()
        prefs.edit().putBoolean("order_printing_enabled", false).commit()
        // With it off, the whole receipt goes in one call and has no order number.
        print()
        val receipt = SunmiPrinterService.printed.single()
        assertTrue(receipt.text.contains("SALES RECEIPT"))
        assertFalse(receipt.text.contains("ORDER NUMBER"))
    }
}
