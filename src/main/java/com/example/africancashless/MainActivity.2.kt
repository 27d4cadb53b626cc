package com.example.africancashless

import android.content.SharedPreferences
import android.nfc.Tag
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

// Vendor point-of-sale screen: reads the saved vendor settings, syncs the menu
// and offline transactions, handles NFC card taps, and draws the sale, review,
// shift summary and daily totals screens.
@Composable
fun VendorPOS(
    prefs: SharedPreferences,
    scannedTag: String?,
    scannedNfcTag: Tag?,
    readNfcText: (Tag) -> String?,
    writeNfcText: (Tag, String) -> Boolean,
    onTagHandled: () -> Unit,
    onUnpair: () -> Unit
) {
    val eventId = prefs.getString("event_id", "") ?: ""
    val eventName = prefs.getString("event_name", "") ?: ""
    val vendorName = prefs.getString("vendor_name", "") ?: ""
    val deviceId = prefs.getString("device_id", "") ?: ""
    val vendorId = prefs.getString("vendor_id", "") ?: ""
    val pairingCode = prefs.getString("pairing_code", "") ?: ""

    val VALID_TAGS = setOf("041A823AAB1C91")

    var menuJson by remember {
        mutableStateOf(
            prefs.getString("menu_json", "{}") ?: "{}"
        )
    }

    LaunchedEffect(pairingCode) {
        if (pairingCode.isNotBlank()) {
            pairDeviceWithServer(pairingCode) { success, responseBody ->
                if (success && responseBody != null) {
                    try {
                        val json = JSONObject(responseBody)

                        val menu = json.optJSONObject("menu")

                        val menuText = if (menu == null) {
                            "{}"
                        } else {
                            menu.toString()
                        }

                        val orderPrintingEnabled = json.optBoolean("orderPrintingEnabled", false)

                        prefs.edit()
                            .putString("menu_json", menuText)
                            .putString("vendor_id", json.optInt("vendorId").toString())
                            .putBoolean("order_printing_enabled", orderPrintingEnabled)
                            .apply()

                        menuJson = menuText
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    val vendorProducts: List<Product> =
        try {
            val root = JSONObject(menuJson)

            val buttonsArray = root.optJSONArray("buttons") ?: JSONArray()

            List(buttonsArray.length()) { index ->
                val buttonObj = buttonsArray.getJSONObject(index)

                Product(
                    name = buttonObj.optString("name"),
                    priceThebe = buttonObj.optInt("priceThebe"),
                    type = buttonObj.optString("type", "PRODUCT"),
                    buttonsJson = buttonObj.optJSONArray("buttons")?.toString() ?: "",
                    itemId = buttonObj.optInt("itemId")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }

    val products = vendorProducts

    var productsJson by remember { mutableStateOf("") }

    val currentProducts =
        if (productsJson.isBlank()) {
            products
        } else {
            try {
                val array = JSONArray(productsJson)

                List(array.length()) { index ->
                    val obj = array.getJSONObject(index)

                    Product(
                        name = obj.optString("name"),
                        priceThebe = obj.optInt("priceThebe"),
                        type = obj.optString("type", "PRODUCT"),
                        buttonsJson = obj.optJSONArray("buttons")?.toString() ?: "",
                        itemId = obj.optInt("itemId")
                    )
                }
            } catch (e: Exception) {
                emptyList()
            }
        }

    var showChargeScreen by remember { mutableStateOf(false) }

    var operatorName by remember { mutableStateOf("") }
    var shiftStarted by remember { mutableStateOf(true) }

    var currentShiftId by remember { mutableStateOf("") }

    var showLogoutDialog by remember { mutableStateOf(false) }

    var basket by remember { mutableStateOf(listOf<BasketItem>()) }

    var operatorInput by remember { mutableStateOf("") }
    var vendorSyncStatus by remember { mutableStateOf("") }

    var selectedTabIndex by remember { mutableStateOf(0) }
    // 0 = PRODUCTS
    // 1 = MANUAL

    var manualAmount by remember { mutableStateOf("") }

    var paymentResult by remember { mutableStateOf<PaymentResult?>(null) }

    var lastReceiptItems by remember { mutableStateOf(listOf<BasketItem>()) }
    var lastReceiptDate by remember { mutableStateOf("") }
    var lastReceiptOrderNumber by remember { mutableIntStateOf(0) }

    var showDeviceTotals by remember { mutableStateOf(false) }
    var showDailySales by remember { mutableStateOf(false) }

    var pendingTransactionsCount by remember { mutableStateOf(0) }
    var autoSyncMessage by remember { mutableStateOf("Not synced yet") }

    val vendorContext = LocalContext.current

    // Background loop: count unsynced offline transactions and push them when online.
    LaunchedEffect(Unit) {
        while (true) {
            val isOnline = hasVendorInternetConnection(vendorContext)

            val offlineRaw = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()

            pendingTransactionsCount = offlineRaw.count { rawItem ->
                rawItem.contains("UNSYNCED")
            }

            if (isOnline && pendingTransactionsCount > 0) {
                syncVendorPendingTransactions()

                delay(120000)
            } else {
                delay(10000)
            }
        }
    }

    val offlineRaw = prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()

    val todayMenuOrders = offlineRaw.mapNotNull { rawItem ->
        try {
            val obj = JSONObject(rawItem)

            val savedEventId = obj.optString("eventId")
            val savedDeviceId = obj.optString("deviceId")
            val transactionType = obj.optString("transactionType")

            if (
                savedEventId == eventId &&
                savedDeviceId == deviceId &&
                (transactionType == "MENU SALE" || transactionType == "MANUAL SALE")
            ) {
                obj
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    val menuSalesTotalThebe = todayMenuOrders.sumOf { obj ->
        obj.optInt("amountThebe", 0)
    }

    val deviceOrdersCount = todayMenuOrders.size

    val todayMidnight = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    val tomorrowMidnight = Calendar.getInstance().apply {
        timeInMillis = todayMidnight
        add(Calendar.DAY_OF_YEAR, 1)
    }.timeInMillis

    val todayOrders = todayMenuOrders.filter { obj ->
        val timestamp = obj.optLong("timestamp", 0L)
        timestamp >= todayMidnight && timestamp < tomorrowMidnight
    }

    val menuTodayOrders = todayOrders.filter { obj ->
        obj.optString("transactionType") == "MENU SALE"
    }

    val menuSalesTotalThebeForDay = menuTodayOrders.sumOf { obj ->
        obj.optInt("amountThebe", 0)
    }

    val manualTodayOrders = todayOrders.filter { obj ->
        obj.optString("transactionType") == "MANUAL SALE"
    }

    val manualSalesTotalThebe = manualTodayOrders.sumOf { obj ->
        obj.optInt("amountThebe", 0)
    }

    val todayReviewOrdersCount = todayOrders.size

    val todaySalesTotalThebe = menuSalesTotalThebeForDay + manualSalesTotalThebe

    if (!shiftStarted) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Text(
                "AFRICAN CASHLESS",
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(15.dp))

            Text(prefs.getString("vendor_name", "MAIN BAR") ?: "MAIN BAR")
            Text("Device: ${prefs.getString("device_id", deviceId) ?: deviceId}")

            Spacer(Modifier.height(35.dp))

            Text(
                "START SHIFT",
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(20.dp))

            OutlinedTextField(
                value = operatorInput,
                onValueChange = {
                    operatorInput = it
                    vendorSyncStatus = ""
                },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("Operator")
                },
                singleLine = true
            )

            Spacer(Modifier.height(20.dp))

            Button(
                onClick = {
                    operatorName = operatorInput.trim().ifBlank { "OPERATOR" }

                    shiftStarted = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("START")
            }

            if (vendorSyncStatus.isNotEmpty()) {
                Spacer(Modifier.height(15.dp))
                Text(vendorSyncStatus)
            }
        }

        return
    }

    if (showLogoutDialog) {
        val offlineRaw =
            prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet()

        val finished = offlineRaw
            .mapNotNull { rawItem ->
                val parts = rawItem.split("|")

                if (parts.size >= 12 && parts[5] == currentShiftId) {
                    rawItem
                } else {
                    null
                }
            }

        val finishedCount = finished.size

        val finishedTotal = finished.sumOf { rawItem ->
            rawItem.split("|")[8].toIntOrNull() ?: 0
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "SHIFT SUMMARY",
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(20.dp))

            Text("Operator: $operatorName")
            Text("Device: $deviceId")
            Text("Shift ID: $currentShiftId")

            Spacer(Modifier.height(20.dp))

            Text(
                text = "Transactions: $finishedCount",
                style = MaterialTheme.typography.titleLarge
            )

            Text(
                text = "Sales Total: P ${"%.2f".format(finishedTotal / 100.0)}",
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(25.dp))

            Text(
                text = "END CURRENT SHIFT?",
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(Modifier.height(25.dp))

            Button(
                onClick = {
                    showLogoutDialog = false
                    shiftStarted = false
                    operatorName = ""
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("CLOSE SHIFT")
            }

            Spacer(Modifier.height(12.dp))

            OutlinedButton(
                onClick = {
                    showLogoutDialog = false
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("CANCEL")
            }
        }

        return
    }

    // Card text format: AC1|eventId|balanceThebe|active(1/0)|counter
    LaunchedEffect(scannedTag, scannedNfcTag) {
        if (scannedTag != null && scannedNfcTag != null) {
            val tag = scannedNfcTag ?: return@LaunchedEffect

            val text = readNfcText(tag)
            println("BAR NFC TAG TEXT: $text")

            val parts = text?.split("|") ?: emptyList()

            if (
                parts.size >= 5 &&
                parts.getOrNull(0) == "AC1" &&
                parts.getOrNull(2)?.toIntOrNull() != null &&
                parts.getOrNull(4)?.toIntOrNull() != null
            ) {
                val cardEventId = parts[1]
                val balance = parts[2].toInt()
                val active = parts[3] == "1"
                val counter = parts[4].toInt()

                if (active && cardEventId.isNotBlank() && cardEventId != eventId) {
                    paymentResult = PaymentResult(
                        approved = false,
                        title = "CARD NOT FOR THIS EVENT",
                        previousBalance = 0,
                        newBalance = 0,
                        message = "This card belongs to another event."
                    )
                    showChargeScreen = false
                    onTagHandled()
                    return@LaunchedEffect
                }

                println("BAR CARD DATA: event=$cardEventId balance=$balance active=$active counter=$counter")

                val amountThebe =
                    if (selectedTabIndex == 0) basketTotal()
                    else ((manualAmount.toDoubleOrNull() ?: 0.0) * 100).roundToInt()

                if (showChargeScreen && amountThebe > 0) {
                    processPayment(amountThebe, tag, balance, counter, active, cardEventId)
                    showChargeScreen = false
                } else {
                    paymentResult = PaymentResult(
                        approved = true,
                        title = "CARD BALANCE",
                        previousBalance = balance,
                        newBalance = balance,
                        message = "Balance: P %.2f".format(balance / 100.0)
                    )
                }

                onTagHandled()
                return@LaunchedEffect
            }

            paymentResult = PaymentResult(
                approved = false,
                title = "INVALID CARD DATA",
                message = "Card data could not be read correctly. Please tap the card again."
            )
            showChargeScreen = false
            onTagHandled()
        }
    }

    if (showChargeScreen && paymentResult == null) {
        val chargeAmountThebe =
            if (selectedTabIndex == 0) basketTotal()
            else ((manualAmount.toDoubleOrNull() ?: 0.0) * 100).roundToInt()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "REVIEW SALE",
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(25.dp))

            if (selectedTabIndex == 0) {
                basket.forEach { item ->
                    Text("${item.quantity} × ${item.product.name}  P ${"%.2f".format(item.product.priceThebe * item.quantity / 100.0)}")
                }
            } else {
                Text("MANUAL SALE")
            }

            Spacer(Modifier.height(30.dp))

            Text(
                "TOTAL: P ${"%.2f".format(chargeAmountThebe / 100.0)}",
                style = MaterialTheme.typography.headlineLarge
            )

            Spacer(Modifier.height(35.dp))

            Text(
                "TAP CUSTOMER CARD ",
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(Modifier.height(25.dp))

            OutlinedButton(
                onClick = {
                    showChargeScreen = false
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("CANCEL")
            }
        }

        return
    }

    if (showDailySales) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "DAILY SALES",
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(10.dp))

            Text("Vendor: $vendorName")
            Text("Device: $deviceId")

            Text(
                "Date: " +
                        SimpleDateFormat(
                            "dd/MM/yyyy",
                            Locale.getDefault()
                        ).format(Date())
            )

            Spacer(Modifier.height(25.dp))

            Text("Menu Sales: P ${"%.2f".format(menuSalesTotalThebeForDay / 100.0)}")
            Text("Manual Sales: P ${"%.2f".format(manualSalesTotalThebe / 100.0)}")

            Spacer(Modifier.height(15.dp))

            Text(
                "TOTAL SALES: P ${"%.2f".format(todaySalesTotalThebe / 100.0)}",
                style = MaterialTheme.typography.titleLarge
            )
            Text("Transactions: $todayReviewOrdersCount")

            Spacer(Modifier.height(25.dp))

            Button(
                onClick = {
                    val reportText = buildString {
                        appendLine(eventName)
                        appendLine("Vendor: $vendorName")
                        appendLine("Device: $deviceId")
                        appendLine("Menu Sales: P ${"%.2f".format(menuSalesTotalThebeForDay / 100.0)}")
                        appendLine("Manual Sales: P ${"%.2f".format(manualSalesTotalThebe / 100.0)}")
                        appendLine("TOTAL SALES: P ${"%.2f".format(todaySalesTotalThebe / 100.0)}")
                        append("Transactions: $todayReviewOrdersCount")
                    }

                    Toast.makeText(vendorContext, reportText, Toast.LENGTH_LONG).show()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("SHIFT DETAILS")
            }

            Spacer(Modifier.height(12.dp))

            Button(
                onClick = {
                    showDailySales = false
                },
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                Text("BACK")
            }
        }

        return
    }

    if (showDeviceTotals) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "DEVICE EVENT TOTALS",
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(30.dp))

            Text(
                text = "Transactions: $deviceOrdersCount",
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(Modifier.height(15.dp))

            Text(
                text = "Total Sales: P ${"%.2f".format(menuSalesTotalThebe / 100.0)}",
                style = MaterialTheme.typography.headlineLarge
            )

            Spacer(Modifier.height(40.dp))

            Button(
                onClick = {
                    showDeviceTotals = false
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("CLOSE")
            }
        }

        return
    }

    if (paymentResult != null) {
        val result = paymentResult!!

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = result.title,
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(25.dp))

            if (result.approved && result.title != "CARD BALANCE") {
                Text(
                    text = "Sale: P ${"%.2f".format(result.amountThebe / 100.0)}",
                    style = MaterialTheme.typography.headlineLarge
                )

                Spacer(Modifier.height(20.dp))

                Text("Previous balance: P ${"%.2f".format(result.previousBalance / 100.0)}")

                Text(
                    text = "Remaining balance: P ${"%.2f".format(result.newBalance / 100.0)}",
                    style = MaterialTheme.typography.headlineSmall
                )

                Spacer(Modifier.height(20.dp))
                Text("Transaction: ${result.transactionId}")
            } else {
                Text(
                    text = result.message,
                    style = if (result.title == "CARD BALANCE")
                        MaterialTheme.typography.headlineMedium
                    else
                        MaterialTheme.typography.titleLarge
                )
            }

            if (result.approved && result.title == "PAYMENT APPROVED") {
                Button(
                    onClick = {
                        val receiptText = buildString {
                            appendLine(eventName)
                            appendLine(vendorName)
                            appendLine("Device: $deviceId")
                            appendLine("Order: $lastReceiptOrderNumber")
                            appendLine("Date: $lastReceiptDate")
                            lastReceiptItems.forEach { item ->
                                appendLine("${item.quantity} x ${item.product.name}  P ${"%.2f".format(item.product.priceThebe * item.quantity / 100.0)}")
                            }
                            appendLine("TOTAL: P ${"%.2f".format(result.amountThebe / 100.0)}")
                            append("Transaction: ${result.transactionId}")
                        }

                        val orderPrintingEnabled = prefs.getBoolean("order_printing_enabled", false)

                        val savedPrinterType =
                            prefs.getString("printer_type", "BLUETOOTH")
                                ?: "BLUETOOTH"

                        val savedPrinterMac =
                            prefs.getString(
                                "printer_mac_address",
                                ""
                            ) ?: ""

                        if (orderPrintingEnabled && savedPrinterType == "BLUETOOTH" && savedPrinterMac.isNotBlank()) {
                            connectAndPrintBluetooth(
                                context = vendorContext,
                                printText = receiptText,
                                macAddress = savedPrinterMac
                            )
                        } else {
                            openPrinterApp(vendorContext, prefs)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                ) {
                    Text("PRINT RECEIPT")
                }

                Spacer(Modifier.height(12.dp))
            }

            Spacer(Modifier.height(40.dp))

            Button(
                onClick = {
                    if (result.approved && result.title == "PAYMENT APPROVED") {
                        basket = emptyList()
                        manualAmount = ""
                    }

                    paymentResult = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(65.dp)
            ) {
                Text("DONE")
            }
        }

        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "AFRICAN CASHLESS",
            style = MaterialTheme.typography.titleMedium
        )

        Text(
            text = vendorName,
            style = MaterialTheme.typography.titleLarge
        )

        Text("Device: $deviceId")

        Spacer(Modifier.height(8.dp))

        TabRow(
            selectedTabIndex = if (
                selectedTabIndex == 0) 1
            else if (selectedTabIndex == 1) 0
            else selectedTabIndex
        ) {
            Tab(
                selected = selectedTabIndex == 1,
                onClick = { selectedTabIndex = 1 },
                text = { Text("MANUAL") }
            )
            Tab(
                selected = selectedTabIndex == 0,
                onClick = { selectedTabIndex = 0 },
                text = { Text("PRODUCTS") }
            )
        }

        Spacer(Modifier.height(12.dp))

        if (selectedTabIndex == 0) {

            if (productsJson.isNotBlank()) {
                Button(
                    onClick = {
                        productsJson = ""
                    },
                    modifier = Modifier.fillMaxWidth(0.65f)
                ) {
                    Text("BACK")
                }

                Spacer(Modifier.height(10.dp))
            }

            currentProducts.chunked(3).forEach { rowProducts ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    rowProducts.forEach { product ->
                        Button(
                            onClick = {
                                if (product.buttonsJson.isBlank() || product.buttonsJson == "[]") {
                                    basket = basket + BasketItem(product)
                                } else {
                                    productsJson = product.buttonsJson

                                    basket = listOf(
                                        BasketItem(
                                            product = Product(
                                                name = "PARENT:${product.itemId}",
                                                priceThebe = 0,
                                                type = "PARENT",
                                                buttonsJson = "",
                                                itemId = product.itemId
                                            )
                                        )
                                    )
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .padding(4.dp)
                                .height(80.dp)
                        ) {
                            Text(product.name)
                        }
                    }

                    if (rowProducts.size == 1) {
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            Text("CURRENT SALE", style = MaterialTheme.typography.titleMedium)

            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                basket.forEach { basketItem ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            modifier = Modifier
                                .weight(1f)
                        ) {
                            Text("${basketItem.quantity} x ${basketItem.product.name}",
                                fontSize = 14.sp)
                            Text(
                                "P ${"%.2f".format((basketItem.product.priceThebe * basketItem.quantity) / 100.0)}",
                                fontSize = 13.sp
                            )
                        }

                        IconButton(
                            onClick = {
                                basket = basket.mapNotNull {
                                    if (it.product.name != basketItem.product.name) return@mapNotNull it

                                    val newQuantity = it.quantity - 1

                                    if (newQuantity > 0) {
                                        it.copy(quantity = newQuantity)
                                    } else {
                                        null
                                    }
                                }
                            },
                            modifier = Modifier.size(44.dp)
                        ) {
                            Text("-")
                        }

                        IconButton(
                            onClick = {
                                basket = basket.map {
                                    if (it.product.name == basketItem.product.name) {
                                        it.copy(quantity = it.quantity + 1)
                                    } else {
                                        it
                                    }
                                }
                            },
                            modifier = Modifier.size(44.dp)
                        ) {
                            Text("+")
                        }
                    }
                }
            }

            Text(
                "TOTAL: P ${"%.2f".format(basketTotal() / 100.0)}",
                style = MaterialTheme.typography.headlineMedium
            )

            OutlinedButton(
                onClick = {
                    basket = emptyList()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("CLEAR")
            }
        } else {
            Spacer(Modifier.height(25.dp))

            Text(
                "MANUAL TRANSACTION",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(20.dp))

            OutlinedTextField(
                value = manualAmount,
                onValueChange = { manualAmount = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("Amount (P)")
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal
                )
            )

            Spacer(Modifier.weight(1f))

            val parsedManualAmount = manualAmount.toDoubleOrNull() ?: 0.0

            Text(
                "TOTAL: P ${"%.2f".format(parsedManualAmount)}",
                style = MaterialTheme.typography.headlineMedium
            )
        }

        Spacer(Modifier.height(12.dp))
        Text("REVIEW SALE BEFORE CHARGE", modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(6.dp))

        val canCharge =
            if ((selectedTabIndex == 0)) basketTotal() > 0
            else (manualAmount.toDoubleOrNull() ?: 0.0) > 0.0

        Button(
            onClick = {
                showChargeScreen = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            enabled = canCharge
        ) {
            Text("CHARGE")
        }

        Spacer(Modifier.height(12.dp))

        Button(
            onClick = {
                showDailySales = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
        ) {
            Text("DAILY SALES")
        }

        Spacer(Modifier.height(12.dp))

        TextButton(
            onClick = onUnpair,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(bottom = 24.dp)
        ) {
            Text("UNPAIR")
        }
    }
}
