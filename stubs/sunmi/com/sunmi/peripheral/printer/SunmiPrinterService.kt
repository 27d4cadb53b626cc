// Stand-in for the SUNMI inner printer library: the printer itself. What is printed is kept, with
// the alignment (0 left, 1 centre, 2 right) and font size it was printed at, in
// SunmiPrinterService.printed, and written to standard output, where a run can read it.
package com.sunmi.peripheral.printer

data class PrintedText(val text: String, val alignment: Int, val fontSize: Float)

class SunmiPrinterService {
    private var alignment = 0
    private var fontSize = 24f

    fun setAlignment(alignment: Int, callback: Any?) {
        this.alignment = alignment
    }

    fun setFontSize(fontSize: Float, callback: Any?) {
        this.fontSize = fontSize
    }

    fun sendRAWData(data: ByteArray, callback: Any?) {
        // Raw printer commands: none of them changes the text that the stand-in keeps.
    }

    fun printText(text: String, callback: Any?) {
        printed += PrintedText(text, alignment, fontSize)
        println("SUNMI PRINTER [alignment $alignment, size $fontSize]:\n$text")
    }

    companion object {
        @JvmStatic
        val printed = mutableListOf<PrintedText>()
    }
}
