// Stand-in for the SUNMI inner printer library (com.sunmi.peripheral.printer), which no registry
// serves; the printer is a device. Only the members that the app calls: binding connects at once.
package com.sunmi.peripheral.printer

import android.content.Context

class InnerPrinterManager private constructor() {

    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        callback.onConnected(SunmiPrinterService())
        return true
    }

    fun unBindService(context: Context, callback: InnerPrinterCallback) {
        callback.onDisconnected()
    }

    companion object {
        private val instance = InnerPrinterManager()

        @JvmStatic
        fun getInstance(): InnerPrinterManager = instance
    }
}
