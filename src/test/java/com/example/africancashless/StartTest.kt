/*
 * Checks that a fresh launch opens on the device pairing screen with its setup labels.
 */
package com.example.africancashless

import org.junit.Test

class StartTest : AppTestSupport() {
    @Test
    fun opensOnThePairingScreen() {
        launch()
        see("AFRICAN CASHLESS")
        see("DEVICE SETUP")
        see("PAIRING CODE")
        see("PAIR DEVICE")
    }
}
