/*
 * Pairs, refuses and unpairs devices through the real UI against PosServer, checking both the
 * screen text and what stays in prefs. Unpairing runs a PIN prompt and then a confirmation, both
 * AlertDialogs that are driven through Robolectric shadows and followed by draining the main
 * looper.
 */
package com.example.africancashless

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class PairingTest : AppTestSupport() {
    @Test
    fun pairsWithACodeTypedInLowercaseWithSpaces() {
        launch()
        // The code is trimmed and uppercased, so it is stored as VENDOR1.
        type("PAIRING CODE", " vendor1 ")
        click("PAIR DEVICE")
        see("MAIN BAR")
        see("Device: BAR-01")
        assertEquals("VENDOR1", prefs.getString("pairing_code", null))
        assertEquals("Gaborone Jazz Festival", prefs.getString("event_name", null))
    }

    @Test
    fun refusesAnUnknownCode() {
        launch()
        type("PAIRING CODE", "nope")
        click("PAIR DEVICE")
        see("INVALID PAIRING CODE")
        see("DEVICE SETUP")
        assertFalse(prefs.contains("pairing_code"))
    }

    @Test
    fun resetsADeviceWithAnotherRole() {
        // KIOSK1 pairs with another role, so launching shows the configuration error, and
        // resetting clears device_role.
        pairAs("KIOSK1")
        launch()
        see("DEVICE CONFIGURATION ERROR")
        click("RESET DEVICE")
        see("DEVICE SETUP")
        assertFalse(prefs.contains("device_role"))
    }

    @Test
    fun unpairsTheVendorTerminalWithTheVoidPin() = unpair("VENDOR1", "MAIN BAR", "UNPAIR")

    @Test
    fun unpairsTheLoadTerminalWithTheVoidPin() = unpair("LOAD1", "Card Sale", "UNPAIR DEVICE")

    private fun unpair(code: String, screen: String, button: String) {
        pairAs(code)
        launch()
        click(screen)
        click(button)
        // The cashier PIN 1111 is refused. The void PIN 9999 opens a confirmation whose positive
        // button unpairs.
        answerPinDialog("1111")
        assertEquals("INCORRECT PIN", ShadowToast.getTextOfLatestToast())
        click(button)
        answerPinDialog("9999")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        see("DEVICE SETUP")
        assertFalse(prefs.contains("pairing_code"))
    }

    private fun answerPinDialog(pin: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
