// Stand-in for the SUNMI inner printer library: the callback that binding the printer service calls.
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()
}
