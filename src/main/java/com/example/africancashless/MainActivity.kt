package com.example.africancashless

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import android.nfc.Tag
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableIntState
import androidx.core.content.edit
import java.util.UUID
import androidx.compose.foundation.layout.RowScope
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Card
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import android.content.DialogInterface
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * The start: the activity that the launcher opens. It shows AfricanCashlessApp with the app's
 * settings and hands it each NFC tag that Android delivers while the app is in the foreground.
 */
class MainActivity : ComponentActivity() {

    // The UID of the tag last tapped, as uppercase hex without separators, and the tag itself.
    private var scannedTag by mutableStateOf<String?>(null)
    private var scannedNfcTag by mutableStateOf<Tag?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("african_cashless", MODE_PRIVATE)
        setContent {
            MaterialTheme {
                AfricanCashlessApp(prefs, scannedTag, scannedNfcTag, ::readNfcText, ::writeNfcText) {
                    scannedTag = null
                    scannedNfcTag = null
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Foreground dispatch: taps come back to this activity through onNewIntent.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
        NfcAdapter.getDefaultAdapter(this)?.enableForegroundDispatch(this, pendingIntent, null, null)
    }

    override fun onPause() {
        super.onPause()
        NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        @Suppress("DEPRECATION")
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        scannedTag = tag.id.joinToString("") { "%02X".format(it) }
        scannedNfcTag = tag
    }

    // The text of the card's NDEF text record, or null for a blank or unreadable card.
    private fun readNfcText(tag: Tag?): String? {
        try {
            Ndef.get(tag ?: return null)?.use { ndef ->
                ndef.connect()
                // Text record payload: a status byte (bit 7 set for UTF-16, bits 0-5 the length
                // of the language code), the language code, then the text.
                val payload = ndef.ndefMessage?.records?.firstOrNull()?.payload ?: return null
                val languageLength = payload[0].toInt() and 0x3F
                val charset = if (payload[0].toInt() and 0x80 == 0) Charsets.UTF_8 else Charsets.UTF_16
                return String(payload, 1 + languageLength, payload.size - 1 - languageLength, charset)
            }
        } catch (e: Exception) {
            Log.e("AfricanCashless", "NFC read failed", e)
        }
        return null
    }

    // Writes one NDEF text record, formatting a blank card first; true when it worked.
    private fun writeNfcText(tag: Tag?, text: String): Boolean {
        try {
            val message = NdefMessage(NdefRecord.createTextRecord("en", text))
            val ndef = Ndef.get(tag ?: return false)
            if (ndef != null) {
                ndef.use { it.connect(); it.writeNdefMessage(message) }
            } else {
                NdefFormatable.get(tag)?.use { it.connect(); it.format(message) } ?: return false
            }
            return true
        } catch (e: Exception) {
            Log.e("AfricanCashless", "NFC write failed", e)
            return false
        }
    }
}

/** The outcome of a card operation, as the result screens show it; amounts are in thebe. */
data class PaymentResult(
    val approved: Boolean,
    val title: String,
    val amountThebe: Int = 0,
    val previousBalance: Int = 0,
    val newBalance: Int = 0,
    val transactionId: String = "",
    val message: String = ""
)

/** A menu button: a product, or a FOLDER whose nested buttons (buttonsJson) open as a sub-menu. */
data class Product(
    val name: String,
    val priceThebe: Int,
    val type: String,
    val buttonsJson: String,
    val itemId: Int
)

data class BasketItem(val product: Product, val quantity: Int = 1)

/**
 * Sends the typed code to the server; on success it copies the returned device configuration into
 * prefs and then notifies the caller, and on failure it only sets errorMessage, leaving prefs
 * unchanged.
 */
fun submitPairingCode(
    code: MutableState<String>,
    prefs: SharedPreferences,
    onPaired: (String) -> Unit,
    errorMessage: MutableState<String>
) {
    // Normalizes the input so that " ab12 " becomes "AB12"; this same value is sent, stored as
    // pairing_code and passed to onPaired.
    val upperCode = code.value.trim().uppercase()
    // The callback gives a success flag and a body that may be null, and the body is parsed only
    // when both hold.
    pairDeviceWithServer(upperCode) { success, body ->
        if (success && body != null) {
            // Store the device configuration returned by the server
            val json = JSONObject(body)
            // Missing fields fall back to the opt defaults: empty strings, 0 for numbers (so
            // vendor_id becomes "0"), false for printing, and "{}" or "[]" for menu and operators,
            // so every key is always written.
            prefs.edit()
                .putString("event_id",             json.optString("eventId"))
                .putString("event_name",           json.optString("eventName"))
                .putString("vendor_name",          json.optString("vendorName"))
                .putString("vendor_id",            json.optInt("vendorId").toString())
                .putString("device_id",            json.optString("deviceId"))
                .putString("device_role",          json.optString("role"))
                .putBoolean("order_printing_enabled", json.optBoolean("orderPrintingEnabled", false))
                .putString("menu_json",            json.optJSONObject("menu")?.toString() ?: "{}")
                .putString("pairing_code",         upperCode)
                .putInt("event_db_id",             json.optInt("eventDbId"))
                .putInt("card_fee_thebe",          json.optInt("cardFeeThebe"))
                .putString("void_pin",             json.optString("voidPin", ""))
                .putString("cash_out_pin",         json.optString("cashOutPin", ""))
                .putString("operators_json",       json.optJSONArray("operators")?.toString() ?: "[]")
                .apply()
            // This runs after apply, which updates the in-memory prefs at once, so the caller can
            // read the new values right away.
            onPaired(upperCode)
        } else {
            // A success with a null body also ends up here, with the same message.
            errorMessage.value = "INVALID PAIRING CODE"
        }
    }
}

// ─── Config error screen ──────────────────────────────────────────────────────

@Composable
fun InvalidConfigurationScreen(onReset: () -> Unit) {
    Column(
        modifier              = Modifier.fillMaxSize().padding(30.dp),
        verticalArrangement   = Arrangement.Center,
        horizontalAlignment   = Alignment.CenterHorizontally
    ) {
        Text("DEVICE CONFIGURATION ERROR", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(30.dp))
        // onReset is passed straight through, and this screen keeps no state of its own.
        Button(onClick = onReset) { ResetButtonContent() }
    }
}

@Composable
fun RowScope.ResetButtonContent() {
    Text("RESET DEVICE")
}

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

    val products: List<Product> =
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

    val basketState = remember { mutableStateOf(listOf<BasketItem>()) }
    var basket by basketState

    var operatorInput by remember { mutableStateOf("") }
    val vendorSyncStatusState = remember { mutableStateOf("") }
    var vendorSyncStatus by vendorSyncStatusState

    val selectedTabIndexState = remember { mutableStateOf(0) }
    var selectedTabIndex by selectedTabIndexState
    // 0 = PRODUCTS
    // 1 = MANUAL

    var manualAmount by remember { mutableStateOf("") }

    val paymentResultState = remember { mutableStateOf<PaymentResult?>(null) }
    var paymentResult by paymentResultState

    val lastReceiptItemsState = remember { mutableStateOf(listOf<BasketItem>()) }
    var lastReceiptItems by lastReceiptItemsState
    val lastReceiptDateState = remember { mutableStateOf("") }
    var lastReceiptDate by lastReceiptDateState
    val lastReceiptOrderNumberState = remember { mutableIntStateOf(0) }
    var lastReceiptOrderNumber by lastReceiptOrderNumberState

    var showDeviceTotals by remember { mutableStateOf(false) }
    var showDailySales by remember { mutableStateOf(false) }

    val pendingTransactionsCountState = remember { mutableStateOf(0) }
    var pendingTransactionsCount by pendingTransactionsCountState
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
                syncVendorPendingTransactions(prefs, pendingTransactionsCountState, vendorSyncStatusState)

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
                    if (selectedTabIndex == 0) basketTotal(basketState)
                    else ((manualAmount.toDoubleOrNull() ?: 0.0) * 100).roundToInt()

                if (showChargeScreen && amountThebe > 0) {
                    processPayment(
                        eventId, eventName, writeNfcText, readNfcText, prefs, deviceId, paymentResultState,
                        VALID_TAGS, selectedTabIndexState, basketState, vendorId, vendorName, lastReceiptItemsState,
                        lastReceiptDateState, lastReceiptOrderNumberState, scannedTag, amountThebe, tag, balance,
                        counter, active, cardEventId
                    )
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
            if (selectedTabIndex == 0) basketTotal(basketState)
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
                    printDailySalesReport(
                        vendorContext, eventName, vendorName, deviceId, menuSalesTotalThebeForDay,
                        manualSalesTotalThebe, todaySalesTotalThebe, todayReviewOrdersCount
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("PRINT")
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
                                    addProduct(basketState, product)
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
                "TOTAL: P ${"%.2f".format(basketTotal(basketState) / 100.0)}",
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
            if ((selectedTabIndex == 0)) basketTotal(basketState) > 0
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

        Button(
            onClick = {
                showDeviceTotals = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
        ) {
            Text("DEVICE EVENT TOTALS")
        }

        Spacer(Modifier.height(12.dp))

        Button(
            onClick = {
                showLogoutDialog = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
        ) {
            Text("END SHIFT")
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

// Serial port profile: the RFCOMM service of Bluetooth receipt printers.
private val PRINTER_SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

// Sends the receipt text to the Bluetooth printer at macAddress on a background thread; a failure
// is shown on the screen.
private fun connectAndPrintBluetooth(context: Context, printText: String, macAddress: String) {
    Thread {
        try {
            context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(PRINTER_SPP_UUID).use { socket ->
                socket.connect()
                socket.outputStream.write((printText + "\n\n\n").toByteArray(Charsets.UTF_8))
                socket.outputStream.flush()
            }
        } catch (e: Exception) {
            Log.e("AfricanCashless", "Bluetooth print failed", e)
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "Printer error: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }.start()
}

// Sets up the receipt printer: lists the paired Bluetooth devices and saves the chosen one under
// printer_type and printer_mac_address, the settings that PRINT RECEIPT reads.
private fun openPrinterApp(context: Context, prefs: SharedPreferences) {
    val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    if (adapter == null || !adapter.isEnabled) {
        Toast.makeText(context, "Bluetooth is off", Toast.LENGTH_LONG).show()
        return
    }
    if (Build.VERSION.SDK_INT >= 31 && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
        (context as? Activity)?.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 0)
        return
    }
    val devices = adapter.bondedDevices.orEmpty().toList()
    if (devices.isEmpty()) {
        Toast.makeText(context, "No paired Bluetooth printer", Toast.LENGTH_LONG).show()
        return
    }
    android.app.AlertDialog.Builder(context)
        .setTitle("CHOOSE PRINTER")
        .setItems(devices.map { it.name ?: it.address }.toTypedArray()) { _, which ->
            prefs.edit()
                .putString("printer_type", "BLUETOOTH")
                .putString("printer_mac_address", devices[which].address)
                .apply()
        }
        .setNegativeButton("CANCEL", null)
        .show()
}

private fun hasVendorInternetConnection(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val network = connectivityManager.activeNetwork ?: return false

    val capabilities =
        connectivityManager.getNetworkCapabilities(network) ?: return false

    return capabilities.hasCapability(
        NetworkCapabilities.NET_CAPABILITY_INTERNET
    )
}

private fun syncVendorPendingTransactions(
    sharedPreferences: SharedPreferences,
    vendorUnsyncedCount: MutableState<Int>,
    vendorSyncStatus: MutableState<String>
) {
    val offlineList = sharedPreferences.getStringSet(
        "offline_transactions",
        emptySet()
    ) ?: emptySet()

    val unsyncedTransactions = offlineList.filter {
        it.contains("UNSYNCED")
    }

    vendorUnsyncedCount.value = unsyncedTransactions.size

    if (unsyncedTransactions.isEmpty()) {
        vendorSyncStatus.value = "SYNC COMPLETE"
        return
    }

    // Sends the pending transactions one at a time, moving on after each server reply.
    fun syncNext(index: Int, currentList: Set<String>) {
        if (index >= unsyncedTransactions.size) {
            val remaining = currentList.count { it.contains("UNSYNCED") }

            vendorUnsyncedCount.value = remaining
            vendorSyncStatus.value =
                if (vendorUnsyncedCount.value == 0) {
                    "SYNC COMPLETE"
                } else {
                    "${vendorUnsyncedCount.value} PENDING"
                }

            return
        }

        val tx = unsyncedTransactions[index]

        sendTransactionToServer(tx) { success ->
            var updatedTx = tx
            // Read when the reply comes, so sales stored while the upload ran are kept.
            var updatedList = sharedPreferences.getStringSet("offline_transactions", emptySet()) ?: emptySet()

            if (success) {
                updatedTx = if (tx.trimStart().startsWith("{")) {
                    try {
                        val json = JSONObject(tx)
                        json.put("status", "SYNCED")
                        json.toString()
                    } catch (e: Exception) {
                        tx
                    }
                } else {
                    tx.replaceFirst("UNSYNCED", "SYNCED")
                }

                updatedList = updatedList
                    .minus(tx)
                    .plus(updatedTx)

                sharedPreferences.edit {
                    putStringSet("offline_transactions", updatedList)
                }
            }

            val remaining = updatedList.count {
                it.contains("UNSYNCED")
            }

            vendorUnsyncedCount.value = remaining

            vendorSyncStatus.value =
                if (success) {
                    "SYNCING... ${vendorUnsyncedCount.value} LEFT"
                } else {
                    "SYNC ERROR - CONTINUING"
                }

            syncNext(index + 1, updatedList)
        }
    }

    syncNext(
        index = 0,
        currentList = offlineList
    )
}

private fun addProduct(
    basket: MutableState<List<BasketItem>>,
    product: Product
) {
    val current = basket.value

    val existing = current.find {
        it.product.name == product.name
    }

    if (existing == null) {
        basket.value = current + BasketItem(
            product = product,
            quantity = 1
        )
    } else {
        basket.value = current.map {
            if (it.product.name == product.name) {
                it.copy(quantity = it.quantity + 1)
            } else {
                it
            }
        }
    }
}

private fun decreaseProduct(
    basket: MutableState<List<BasketItem>>,
    product: Product
) {
    basket.value = basket.value.mapNotNull {
        if (it.product.name == product.name) {
            if (it.quantity <= 1) {
                null
            } else {
                it.copy(quantity = it.quantity - 1)
            }
        } else {
            it
        }
    }
}

private fun removeProduct(
    basket: MutableState<List<BasketItem>>,
    product: Product
) {
    basket.value = basket.value.filterNot {
        it.product.name == product.name
    }
}

private fun basketTotal(
    basket: MutableState<List<BasketItem>>
): Int {
    return basket.value.sumOf {
        it.product.priceThebe * it.quantity
    }
}

private fun balanceForTag(
    eventId: String,
    sharedPreferences: SharedPreferences,
    tag: String
): Int {
    return sharedPreferences.getInt(
        "balance_${eventId}_${tag}",
        50000
    )
}

private fun showBalance(
    allowedCardTags: Set<String>,
    eventName: String,
    paymentResult: MutableState<PaymentResult?>,
    eventId: String,
    sharedPreferences: SharedPreferences,
    tag: String
) {
    if (!allowedCardTags.contains(tag)) {
        paymentResult.value = PaymentResult(
            approved = false,
            title = "TAG NOT VALID",
            message = "This tag is not valid for $eventName"
        )

        return
    }

    val balance = balanceForTag(
        eventId,
        sharedPreferences,
        tag
    )

    paymentResult.value = PaymentResult(
        approved = false,
        title = "CARD BALANCE",
        previousBalance = balance,
        newBalance = balance,
        message = "Available balance: P ${"%.2f".format(balance / 100.0)}"
    )
}

private fun processPayment(
    eventId: String,
    eventName: String,
    writeCardData: (Tag, String) -> Boolean,
    readCardData: (Tag) -> String?,
    sharedPreferences: SharedPreferences,
    deviceId: String,
    paymentResult: MutableState<PaymentResult?>,
    allowedCardTags: Set<String>,
    vendorPaymentMode: MutableState<Int>,
    basket: MutableState<List<BasketItem>>,
    vendorId: String,
    vendorName: String,
    lastCompletedSaleBasket: MutableState<List<BasketItem>>,
    lastCompletedSaleTime: MutableState<String>,
    localOrderCounter: MutableIntState,
    tag: String,
    amount: Int,
    detectedTag: Tag,
    oldBalance: Int,
    cardCounter: Int,
    cardActive: Boolean,
    tagEventId: String?
) {
    if (!cardActive || tagEventId != eventId) {
        paymentResult.value = PaymentResult(
            approved = false,
            title = "CARD NOT ACTIVE",
            message = "This card is not active for $eventName"
        )

        return
    }

    // A zero amount is a balance check rather than a sale.
    if (amount <= 0) {
        showBalance(
            allowedCardTags,
            eventName,
            paymentResult,
            eventId,
            sharedPreferences,
            tag
        )

        return
    }

    if (amount > oldBalance) {
        paymentResult.value = PaymentResult(
            approved = false,
            title = "INSUFFICIENT BALANCE",
            amountThebe = amount,
            previousBalance = oldBalance,
            newBalance = oldBalance,
            message = "Card balance is P ${"%.2f".format(oldBalance / 100.0)}"
        )

        return
    }

    val newBalance = oldBalance - amount

    val transactionId = UUID.randomUUID()
        .toString()
        .take(8)
        .uppercase()

    val orderNo = (cardCounter + 1)
        .toString()
        .padStart(6, '0')

    // Card payload: AC1|eventId|balance|1|orderNo
    val expectedCardData =
        "AC1|$eventId|$newBalance|1|$orderNo"

    val writeSuccess = writeCardData(detectedTag, expectedCardData)

    val readBackData = if (writeSuccess) {
        readCardData(detectedTag)
    } else {
        null
    }

    // The sale only counts once the card reads back exactly what was written.
    val cardVerified =
        writeSuccess && readBackData == expectedCardData

    println(
        "BAR SALE WRITE: ok=$writeSuccess verified=$cardVerified data=$expectedCardData readBack=$readBackData"
    )

    if (!cardVerified) {
        paymentResult.value = PaymentResult(
            approved = false,
            title = "CARD WRITE FAILED",
            amountThebe = amount,
            previousBalance = oldBalance,
            newBalance = oldBalance,
            message = "Card could not be verified. Please tap the card again."
        )

        return
    }

    val isMenuMode = vendorPaymentMode.value == 0

    val transactionType =
        if (isMenuMode) {
            "MENU SALE"
        } else {
            "MANUAL SALE"
        }

    val savedTime = System.currentTimeMillis()

    val reportRows = JSONArray()

    basket.value.forEach {
        val item = JSONObject()

        item.put("itemId", it.product.itemId)
        item.put("name", it.product.name)
        item.put("quantity", it.quantity)
        item.put(
            "unitPriceThebe",
            it.product.priceThebe
        )
        item.put(
            "lineTotalThebe",
            it.product.priceThebe * it.quantity
        )

        reportRows.put(item)
    }

    val transaction = JSONObject()

    transaction.put("transactionId", transactionId)
    transaction.put("eventId", eventId)
    transaction.put("vendorId", vendorId)
    transaction.put("vendorName", vendorName)
    transaction.put("deviceId", deviceId)
    transaction.put("operatorName", "")
    transaction.put("shiftId", "")
    transaction.put("tagUid", tag)
    transaction.put("transactionType", transactionType)
    transaction.put("amountThebe", amount)
    transaction.put("oldBalance", oldBalance)
    transaction.put("newBalance", newBalance)
    transaction.put("status", "UNSYNCED")
    transaction.put("timestamp", savedTime)
    transaction.put("items", reportRows)

    val reportRow = transaction.toString()

    val currentTransactions =
        sharedPreferences.getStringSet(
            "offline_transactions",
            emptySet()
        ) ?: emptySet()

    sharedPreferences.edit {
        putStringSet(
            "offline_transactions",
            currentTransactions + reportRow
        )
    }

    if (transactionType == "CARD SALE") {
        sharedPreferences.edit {
            putString(
                "last_card_sale_${tag}",
                reportRow
            )
        }
    }

    lastCompletedSaleBasket.value =
        if (isMenuMode) {
            basket.value.toList()
        } else {
            emptyList()
        }

    lastCompletedSaleTime.value =
        SimpleDateFormat(
            "dd/MM/yyyy HH:mm",
            Locale.getDefault()
        ).format(Date())

    val orderCounterKey =
        "order_counter_${eventId}_${deviceId}"

    val updatedOrderCounter =
        sharedPreferences.getInt(
            orderCounterKey,
            0
        ) + 1

    sharedPreferences.edit {
        putInt(
            orderCounterKey,
            updatedOrderCounter
        )
    }

    localOrderCounter.intValue =
        updatedOrderCounter

    paymentResult.value = PaymentResult(
        approved = true,
        title = "PAYMENT APPROVED",
        amountThebe = amount,
        previousBalance = oldBalance,
        newBalance = newBalance,
        transactionId = transactionId
    )
}

internal fun onCodeEntered(
    operatorPinInput: MutableState<String>,
    pairingError: MutableState<String>,
    code: String
) {
    operatorPinInput.value = code
    pairingError.value = ""
}

internal fun onOperatorPinConfirmed(
    pairingCode: String,

    operatorPinInput: MutableState<String>,
    operatorName: MutableState<String>,
    shiftId: MutableState<String>,

    sharedPreferences: SharedPreferences,
    localMenuJson: MutableState<String>,

    showOperatorScreen: MutableState<Boolean>,
    pairingError: MutableState<String>
) {
    if (operatorPinInput.value == "1111") {
        operatorName.value = "Operator 1"

        shiftId.value =
            UUID.randomUUID().toString()
                .take(8)
                .uppercase()

        if (pairingCode.isNotBlank()) {
            pairDeviceWithServer(pairingCode) { ok, responseBody ->
                if (ok && responseBody != null) {
                    try {
                        val json = JSONObject(responseBody)

                        val menuObject = json.optJSONObject("menu")

                        val menuJsonString =
                            menuObject?.toString() ?: "{}"

                        sharedPreferences.edit {
                            putString("menu_json", menuJsonString)
                        }

                        localMenuJson.value = menuJsonString
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        showOperatorScreen.value = true
        operatorPinInput.value = ""
        pairingError.value = ""
    } else {
        pairingError.value = "INVALID OPERATOR PIN"
    }
}

internal fun onShiftClosed(
    eventId: String,
    vendorId: String,
    deviceId: String,
    shiftSalesCount: Int,
    shiftSalesTotal: Int,

    sharedPreferences: SharedPreferences,
    shiftId: MutableState<String>,
    operatorName: MutableState<String>,

    showShiftDialog: MutableState<Boolean>,
    showOperatorScreen: MutableState<Boolean>
) {
    val shiftRecord =
        "${shiftId.value}|" +
                "$eventId|" +
                "$vendorId|" +
                "$deviceId|" +
                "${operatorName.value}|" +
                "$shiftSalesCount|" +
                "$shiftSalesTotal|" +
                System.currentTimeMillis()

    val completedShifts =
        sharedPreferences.getStringSet(
            "completed_shifts",
            emptySet()
        ) ?: emptySet()

    sharedPreferences.edit {
        putStringSet(
            "completed_shifts",
            completedShifts + shiftRecord
        )
    }

    showShiftDialog.value = false
    showOperatorScreen.value = false
    operatorName.value = ""
    shiftId.value = ""
}

internal fun dismissShiftDialog(
    showShiftDialog: MutableState<Boolean>
) {
    showShiftDialog.value = false
}

internal fun clearFlag(
    flag: MutableState<Boolean>
) {
    flag.value = false
}

/*
 * Event handlers and small composables for a vendor point-of-sale screen. Each one receives the
 * Compose state holders it needs as parameters and sets them to fixed or derived values, so the
 * caller owns all state. Two of them build plain-text receipts
 * with buildString and hand them to printSunmiReceipt: a per-device daily total and a per-payment
 * receipt. The others handle tab selection, product taps that either open a folder or add to the
 * basket, basket edits, amount input, and the logout and report flags.
 */
// Prints the device's daily sales totals; amounts are in thebe and shown in pula.
fun printDailySalesReport(
    context: Context,
    eventName: String,
    vendorName: String,
    deviceId: String,
    totalMenuSalesThebe: Int,
    totalManualSalesThebe: Int,
    totalSalesThebe: Int,
    transactionCount: Int
) {
    // A new SimpleDateFormat is built on each call with the default locale, giving a day-first,
    // 24-hour stamp of the moment of printing, not of any sale.
    val timestamp = SimpleDateFormat(
        "dd/MM/yyyy HH:mm",
        Locale.getDefault()
    ).format(
        Date()
    )
    // Thebe are divided by 100.0 and printed with two decimals, so 123456 becomes "P 1234.56". The
    // total is printed as passed in, not summed from the menu and manual figures.
    val receipt = buildString {
        appendLine("AFRICAN CASHLESS")
        appendLine("DAILY SALES REPORT")
        appendLine("------------------------------")
        appendLine("Event: $eventName")
        appendLine("Vendor: $vendorName")
        appendLine("Device: $deviceId")
        appendLine("Printed: $timestamp")
        appendLine("------------------------------")
        appendLine("Menu Sales: P %.2f".format(totalMenuSalesThebe / 100.0))
        appendLine("Manual Sales: P %.2f".format(totalManualSalesThebe / 100.0))
        appendLine("------------------------------")
        appendLine("TOTAL SALES: P %.2f".format(totalSalesThebe / 100.0))
        appendLine("Transactions: $transactionCount")
        appendLine("------------------------------")
        appendLine("DEVICE DAILY TOTALS")
        appendLine("NOT FINAL RECONCILIATION")
    }
    // Printing happens only after the whole receipt string is built.
    printSunmiReceipt(
        context = context,
        receipt = receipt
    )
}

fun closeSalesReport(
    showSalesReportState: MutableState<Boolean>
) {
    // Sets false where openSalesReport sets true for the same state.
    showSalesReportState.value = false
}

fun closeAssignLoan(
    showAssignLoanState: MutableState<Boolean>
) {
    showAssignLoanState.value = false
}

// Prints the receipt of a payment; the order number is printed only when enabled and set.
fun printPaymentReceipt(
    context: Context,
    prefs: SharedPreferences,
    eventName: String,
    vendorName: String,
    deviceId: String,
    paymentResult: PaymentResult,
    orderNumberCounter: MutableIntState,
    receiptTimeState: MutableState<String>,
    basketItemsState: MutableState<
        List<BasketItem>
    >
) {
    val receiptText = buildString {
        appendLine("AFRICAN CASHLESS")
        appendLine("SALES RECEIPT")
        // The preference is read each time a receipt is built. A missing key counts as false, so
        // the order block is left out unless it is enabled.
        val orderPrintingEnabled =
            prefs.getBoolean(
                "order_printing_enabled",
                false
            )
        // Both conditions must hold. A counter value of zero or below skips the block, and &&
        // means the counter is only read when printing is enabled.
        if (orderPrintingEnabled &&
            orderNumberCounter.intValue > 0
        ) {
            appendLine(
                "=============================="
            )
            appendLine(
                "       ORDER NUMBER"
            )
            // %03d pads to at least three digits, so 7 prints as "007" and 1234 stays "1234".
            appendLine(
                "          %03d".format(
                    orderNumberCounter.intValue
                )
            )
            appendLine(
                "=============================="
            )
        }
        appendLine("------------------------------")
        appendLine("Event: $eventName")
        appendLine("Vendor: $vendorName")
        appendLine("Device: $deviceId")
        // The date comes from receiptTimeState, not the current clock, unlike the daily report.
        appendLine("Date: ${receiptTimeState.value}")
        appendLine("------------------------------")
        // An empty basket is treated as a manual-amount sale, and no item lines are printed.
        if (basketItemsState.value.isEmpty()) {
            appendLine("MANUAL SALE")
        } else {
            basketItemsState.value.forEach { item ->
                appendLine("${item.quantity} x ${item.product.name}")
                // The line total is price times quantity in thebe, so 2 × 1500 prints "P 30.00".
                appendLine(
                    "  P %.2f".format(
                        (
                            item.product.priceThebe *
                            item.quantity
                        ) /
                            100.0
                    )
                )
            }
        }
        appendLine("------------------------------")
        // The paid amount and balance come from paymentResult, not from summing the basket lines
        // above.
        appendLine("TOTAL PAID: P %.2f".format(paymentResult.amountThebe / 100.0))
        appendLine("REMAINING BALANCE: P %.2f".format(paymentResult.newBalance / 100.0))
        appendLine("Transaction: ${paymentResult.transactionId}")
        appendLine("------------------------------")
        appendLine("PAYMENT APPROVED")
    }
    printSunmiReceipt(
        context = context,
        receipt = receiptText
    )
}

fun finishPayment(
    paymentResult: PaymentResult,
    basketItemsState: MutableState<List<BasketItem>>,
    amountInputState: MutableState<String>,
    paymentResultState: MutableState<PaymentResult?>
) {
    // Only an approved payment clears the basket and the typed amount, so after a decline the same
    // basket remains for another attempt.
    if (paymentResult.approved) {
        basketItemsState.value = emptyList()
        amountInputState.value = ""
    }
    // The stored result is cleared whether or not the payment was approved.
    paymentResultState.value = null
}

@Composable
fun SaleTabs(
    selectedTabState: MutableState<Int>
) {
    // Tab indices 0 and 1 are compared with the selected tab, and a click writes that index back.
    Tab(
        selected = selectedTabState.value == 0,
        onClick = {
            selectedTabState.value = 0
        },
        text = {
            Text("Sell Drink")
        }
    )
    Tab(
        selected = selectedTabState.value == 1,
        onClick = {
            selectedTabState.value = 1
        },
        text = {
            Text("Manual Sale")
        }
    )
}

fun closeFolder(
    currentMenuState: MutableState<String>
) {
    // Sets an empty string as the current menu, unlike the folder tap, which sets the folder's
    // buttonsJson.
    currentMenuState.value = ""
}

// A folder opens its sub-menu; any other product goes into the basket.
fun tapProduct(
    product: Product,
    currentMenuState: MutableState<String>,
    basketItemsState: MutableState<List<BasketItem>>
) {
    // The comparison is exact and case-sensitive. Any other type, including an unrecognised one,
    // goes to the basket.
    if (product.type == "FOLDER") {
        currentMenuState.value = product.buttonsJson
    } else {
        addProduct(
            basketItemsState,
            product
        )
    }
}

@Composable
fun RowScope.ProductButtonText(
    product: Product
) {
    // Folders show only their name. Other products add their price in pula on a second line.
    Text(
        text =
            if (product.type == "FOLDER") {
                product.name
            } else {
                product.name +
                    "\nP %.2f".format(
                        product.priceThebe /
                            100.0
                    )
            },
        fontSize = 12.sp
    )
}

fun decreaseBasketItem(
    item: BasketItem,
    basketItemsState: MutableState<List<BasketItem>>
) {
    // Hands the item's product, not the BasketItem itself, to decreaseProduct.
    decreaseProduct(
        basketItemsState,
        item.product
    )
}

fun removeBasketItem(
    item: BasketItem,
    basketItemsState: MutableState<List<BasketItem>>
) {
    // Like the decrease handler, this passes item.product, here to removeProduct.
    removeProduct(
        basketItemsState,
        item.product
    )
}

fun clearBasket(
    basketItemsState: MutableState<List<BasketItem>>
) {
    // Empties only the basket. The amount input and payment result are left as they are.
    basketItemsState.value = emptyList()
}

fun onManualAmountChange(
    amountInputState: MutableState<String>,
    text: String
) {
    // Forwards the field's text unchanged, with no filtering or parsing here.
    amountInputState.value = text
}

fun requestLogout(
    showLogoutConfirmState: MutableState<Boolean>
) {
    showLogoutConfirmState.value = true
}

fun openSalesReport(
    showSalesReportState: MutableState<Boolean>
) {
    // Sets true the same sales-report state that closeSalesReport sets to false.
    showSalesReportState.value = true
}

// The load terminal screen: it reads the stored event and
// operator settings, keeps the card, sync and tab state, runs the NFC top-up, sale,
// cash-out and reversal flows, and draws the tabs and their panels.
@Composable
fun LoadTerminal(
    prefs: SharedPreferences,
    scannedTag: String?,
    scannedNfcTag: Tag?,
    readNfcText: (Tag) -> String?,
    writeNfcText: (Tag, String) -> Boolean,
    onTagHandled: () -> Unit,
    onUnpair: () -> Unit
) {
    val keyboardController = LocalSoftwareKeyboardController.current

    val eventId = prefs.getString("event_id", "") ?: ""
    val eventName = prefs.getString("event_name", "") ?: ""
    val vendorName = prefs.getString("vendor_name", "") ?: ""
    val deviceId = prefs.getString("device_id", "") ?: ""
    val vendorId = prefs.getString("vendor_id", "")
    val pairingCode = prefs.getString("pairing_code", "")
    val eventDbId = prefs.getInt("event_db_id", 0)
    val cardFeeThebe = prefs.getInt("card_fee_thebe", 0)
    val operatorsJson = prefs.getString("operators_json", "[]") ?: "[]"

    val testCardIds = setOf(
        "041A823AAB1C91"
    )

    // (id, operator code, name) paired with the operator's PIN
    val operators = try {
        val array = JSONArray(operatorsJson)
        List(array.length()) { index ->
            val obj = array.getJSONObject(index)

            Triple(
                obj.optInt("id"),
                obj.optString("operator_code"),
                obj.optString("name")
            ) to obj.optString("pin_code")
        }
    } catch (_: Exception) {
        emptyList()
    }

    val operatorId = remember { mutableStateOf("") }
    val operatorName = remember { mutableStateOf("") }
    val loadShiftId = remember { mutableStateOf("") }
    val shiftStarted = remember { mutableStateOf(false) }
    val showCashUp = remember { mutableStateOf(false) }

    val shiftTopUpTotalThebe = remember { mutableStateOf(0) }
    val shiftCardFeesThebe = remember { mutableStateOf(0) }
    val shiftCashOutTotalThebe = remember { mutableStateOf(0) }
    val selectedTab = remember { mutableStateOf(1) }

    val amountInput = remember { mutableStateOf("") }
    val cashierPinInput = remember { mutableStateOf("") }
    val topUpAuthenticated = remember { mutableStateOf(false) }
    val topUpCardReady = remember { mutableStateOf(false) }
    val topUpPaymentMethod = remember { mutableStateOf("") }

    val cardSaleCardReady = remember { mutableStateOf(false) }
    val cashoutAuthenticated = remember { mutableStateOf(false) }
    val cashoutPinInput = remember { mutableStateOf("") }
    val cashoutPinError = remember { mutableStateOf("") }

    val adminPinInput = remember { mutableStateOf("") }
    val adminAuthenticated = remember { mutableStateOf(false) }
    val voidMessage = remember { mutableStateOf("") }
    val voidTx = remember { mutableStateOf<String?>(null) }
    val showVoidConfirm = remember { mutableStateOf(false) }
    val pinError = remember { mutableStateOf("") }

    LaunchedEffect(selectedTab.value) {
        if (selectedTab.value != 1) {
            topUpAuthenticated.value = false
            topUpCardReady.value = false
            topUpPaymentMethod.value = ""
            cashierPinInput.value = ""
            pinError.value = ""
        }
    }

    val paymentResult = remember { mutableStateOf<PaymentResult?>(null) }
    val showTransactions = remember { mutableStateOf(false) }
    val isSyncing = remember { mutableStateOf(false) }
    val isOnline = remember { mutableStateOf(false) }
    val pendingSyncCount = remember { mutableStateOf(0) }
    val lastSyncMessage = remember { mutableStateOf("Not synced yet") }
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        while (true) {
            isOnline.value = hasInternetConnection(context)

            val saved = prefs.getStringSet(
                "offline_transactions",
                emptySet()
            ) ?: emptySet()

            pendingSyncCount.value = saved.count { it.contains("UNSYNCED") }

            if (isOnline.value) {
                isSyncing.value = true
                delay(1000)
                isSyncing.value = false
            }

            syncPendingTransactions(prefs, pendingSyncCount, lastSyncMessage)

            delay(120_000)
        }
    }

    val transactionFilter = remember { mutableStateOf("ALL") }

    LaunchedEffect(scannedTag, scannedNfcTag) {
        if (scannedTag == null || scannedNfcTag == null) return@LaunchedEffect

        val tag = scannedNfcTag
        println("NFC TECHS: ${tag.techList.joinToString()}")
        println("NDEF AVAILABLE: ${Ndef.get(tag) != null}")
        println("FORMATABLE AVAILABLE: ${NdefFormatable.get(tag) != null}")
        val originalCardData = readNfcText(tag)
        println("NFC TAG TEXT: $originalCardData")

        if (originalCardData == null) {
            val allowUnformattedCard =
                selectedTab.value == 1 &&
                        topUpAuthenticated.value &&
                        topUpCardReady.value

            if (allowUnformattedCard) {
                val amountDouble = amountInput.value.toDoubleOrNull() ?: 0.0
                val amountThebe = (amountDouble * 100.0).roundToInt()

                if (amountThebe <= cardFeeThebe) {
                    paymentResult.value = PaymentResult(
                        approved = false,
                        title = "AMOUNT TOO LOW",
                        message = "Top up must be more than the card fee."
                    )

                    onTagHandled()
                    return@LaunchedEffect
                }

                val creditedAmount = amountThebe - cardFeeThebe

                if (creditedAmount < 0) {
                    paymentResult.value = PaymentResult(
                        approved = false,
                        title = "AMOUNT TOO LOW",
                        message = "Amount must cover the card fee."
                    )

                    onTagHandled()
                    return@LaunchedEffect
                }

                // Card layout: AC1|eventId|balance|active|counter
                val initializedCardData = "AC1|$eventId|$creditedAmount|1|000001"
                topUpCardReady.value = false
                amountInput.value = ""

                val writeOk = writeNfcText(tag, initializedCardData)
                val verifiedCardData = if (writeOk) readNfcText(tag) else null
                val writeVerified = writeOk && verifiedCardData == initializedCardData

                if (writeVerified) {
                    val transactionId = UUID.randomUUID().toString().take(8).uppercase()
                    val currentTime = System.currentTimeMillis()

                    val offlineTransaction =
                        "$transactionId|$eventId|$vendorName|$deviceId|$scannedTag|TOP UP|$amountThebe|0|$creditedAmount|UNSYNCED|$currentTime|${operatorId.value}|${loadShiftId.value}|$cardFeeThebe|$creditedAmount|true||${topUpPaymentMethod.value}"

                    val saved = prefs.getStringSet(
                        "offline_transactions",
                        emptySet()
                    ) ?: emptySet()

                    prefs.edit()
                        .putStringSet("offline_transactions", saved + offlineTransaction)
                        .apply()

                    pendingSyncCount.value = prefs.getStringSet(
                        "offline_transactions",
                        emptySet()
                    )?.count { it.contains("UNSYNCED") } ?: 0

                    shiftTopUpTotalThebe.value += amountThebe
                    shiftCardFeesThebe.value += cardFeeThebe

                    paymentResult.value = PaymentResult(
                        approved = true,
                        title = "NEW CARD ACTIVATED",
                        amountThebe = amountThebe,
                        previousBalance = 0,
                        newBalance = creditedAmount,
                        transactionId = transactionId,
                        message = "Card fee: P ${String.format("%.2f", cardFeeThebe / 100.0)}",
                    )

                    onTagHandled()
                    return@LaunchedEffect
                } else {
                    paymentResult.value = PaymentResult(
                        approved = false,
                        title = "CARD WRITE FAILED",
                        message = "Please tap the card again.",
                    )

                    onTagHandled()
                    return@LaunchedEffect
                }
            }

            paymentResult.value = PaymentResult(
                approved = false,
                title = "CARD READ FAILED",
                message = "Blank or unreadable card. Use TOP UP to activate a new card.",
            )

            onTagHandled()
            return@LaunchedEffect
        }

        val parts = originalCardData.split("|")
        val cardBalanceThebe = parts.getOrNull(2)?.toIntOrNull()
        val cardCounterValue = parts.getOrNull(4)?.toIntOrNull()

        if (parts.size < 5 || parts.getOrNull(0) != "AC1" || cardBalanceThebe == null || cardCounterValue == null) {
            paymentResult.value = PaymentResult(
                approved = false,
                title = "INVALID CARD DATA",
                message = "Card data could not be read correctly. Please tap the card again.",
            )

            onTagHandled()
            return@LaunchedEffect
        }

        val cardEventId = parts[1]
        val cardActivated = parts[3] == "1"

        val isOldEventCard =
            cardActivated &&
                    cardEventId.isNotBlank() &&
                    cardEventId != eventId

        val displayBalanceThebe = if (isOldEventCard) 0 else cardBalanceThebe
        val displayCounterValue = if (isOldEventCard) 0 else cardCounterValue

        val isNewEventCard = !cardActivated || isOldEventCard

        if (isOldEventCard && (selectedTab.value != 1 || !topUpAuthenticated.value || !topUpCardReady.value)) {
            paymentResult.value = PaymentResult(
                approved = false,
                title = "CARD NOT FOR THIS EVENT",
                previousBalance = 0,
                newBalance = 0,
                message = "This card belongs to another event.",
            )

            topUpCardReady.value = false
            amountInput.value = ""

            onTagHandled()
            return@LaunchedEffect
        }

        println(
            "CARD DATA: event=$cardEventId balance=$cardBalanceThebe active=$cardActivated counter=$cardCounterValue"
        )
        println("NFC TECHS: ${tag.techList.joinToString()}")
        println("NDEF AVAILABLE: ${Ndef.get(tag) != null}")
        println("FORMATABLE AVAILABLE: ${NdefFormatable.get(tag) != null}")
        val amountDouble = amountInput.value.toDoubleOrNull() ?: 0.0
        val amountThebe = (amountDouble * 100.0).roundToInt()

        if (selectedTab.value == 3 && adminAuthenticated.value && voidTx.value != null && showVoidConfirm.value) {
            val tx = voidTx.value!!.split("|")

            if (tx.size < 10) {
                voidMessage.value = "INVALID TRANSACTION"
                showVoidConfirm.value = false
                onTagHandled()
                return@LaunchedEffect
            }

            val saleTag = tx[4]

            if (scannedTag != saleTag) {
                voidMessage.value = "WRONG CARD - TAP ORIGINAL CARD"
                onTagHandled()
                return@LaunchedEffect
            }

            val reversedAmount = tx[6].toIntOrNull() ?: 0
            val newBalance = cardBalanceThebe + reversedAmount
            val newCounter = cardCounterValue + 1

            val reversedCardData =
                "AC1|$eventId|$newBalance|1|${newCounter.toString().padStart(6, '0')}"

            val writeOk = writeNfcText(tag, reversedCardData)
            val verifiedCardData = if (writeOk) readNfcText(tag) else null
            val writeVerified = writeOk && verifiedCardData == reversedCardData

            println("VOID WRITE: ok=$writeOk verified=$writeVerified data=$reversedCardData readBack=$verifiedCardData")

            if (!writeVerified) {
                voidMessage.value = "CARD WRITE FAILED - TAP CARD AGAIN"
                showVoidConfirm.value = false
                onTagHandled()
                return@LaunchedEffect
            }

            val originalTransactionId = tx[0]
            val transactionId = UUID.randomUUID().toString().take(8).uppercase()
            val currentTime = System.currentTimeMillis()

            val reversal =
                "$transactionId|$eventId|$vendorName|$deviceId|$saleTag|REVERSAL|$reversedAmount|$cardBalanceThebe|$newBalance|UNSYNCED|$currentTime|${operatorId.value}|${loadShiftId.value}|0|0|false|$originalTransactionId"

            val saved = prefs.getStringSet(
                "offline_transactions",
                emptySet()
            ) ?: emptySet()

            prefs.edit()
                .putStringSet("offline_transactions", saved + reversal)
                .remove("last_card_sale_$saleTag")
                .apply()

            paymentResult.value = PaymentResult(
                approved = true,
                title = "REVERSAL APPROVED",
                amountThebe = reversedAmount,
                previousBalance = cardBalanceThebe,
                newBalance = newBalance,
                transactionId = transactionId
            )

            voidTx.value = null
            showVoidConfirm.value = false
            adminAuthenticated.value = false
            adminPinInput.value = ""
            voidMessage.value = ""
            onTagHandled()
            return@LaunchedEffect
        }

        if (selectedTab.value == 3 && adminAuthenticated.value && voidTx.value == null) {
            val saved = prefs.getString("last_card_sale_$scannedTag", null)

            if (saved != null) {
                voidTx.value = saved
                voidMessage.value = ""
            } else {
                voidMessage.value = "NO CARD SALE FOUND"
            }

            onTagHandled()
            return@LaunchedEffect
        }

        val authorizedTransaction = when (selectedTab.value) {
            0 -> cardSaleCardReady.value
            1 -> topUpAuthenticated.value && topUpCardReady.value
            2 -> cashoutAuthenticated.value
            else -> false
        }

        if (!authorizedTransaction) {
            paymentResult.value = PaymentResult(
                approved = true,
                title = "CARD BALANCE",
                previousBalance = cardBalanceThebe,
                newBalance = cardBalanceThebe,
                message = "Balance: P ${String.format("%.2f", cardBalanceThebe / 100.0)}",
            )

            onTagHandled()
            return@LaunchedEffect
        }

        if (selectedTab.value == 1) {
            val cardFee = if (isNewEventCard) cardFeeThebe else 0

            if (isNewEventCard && amountThebe <= cardFee) {
                paymentResult.value = PaymentResult(
                    approved = false,
                    title = "AMOUNT TOO LOW",
                    message = "Top up must be more than the card fee."
                )

                onTagHandled()
                return@LaunchedEffect
            }

            val creditAmount = amountThebe - cardFee
            val newBalance = displayBalanceThebe + creditAmount
            val newCounter = displayCounterValue + 1

            val topUpCardData =
                "AC1|$eventId|$newBalance|1|${newCounter.toString().padStart(6, '0')}"

            val writeOk = writeNfcText(tag, topUpCardData)
            val verifiedCardData = if (writeOk) readNfcText(tag) else null
            val writeVerified = writeOk && verifiedCardData == topUpCardData

            println("TOPUP WRITE: ok=$writeOk verified=$writeVerified data=$topUpCardData readBack=$verifiedCardData")

            if (writeVerified) {
                val transactionId = UUID.randomUUID().toString().take(8).uppercase()
                val currentTime = System.currentTimeMillis()

                val offlineTransaction =
                    "$transactionId|$eventId|$vendorName|$deviceId|$scannedTag|TOP UP|$amountThebe|$displayBalanceThebe|$newBalance|UNSYNCED|$currentTime|${operatorId.value}|${loadShiftId.value}|$cardFee|$creditAmount|$isNewEventCard||${topUpPaymentMethod.value}"

                val saved = prefs.getStringSet(
                    "offline_transactions",
                    emptySet()
                ) ?: emptySet()

                prefs.edit()
                    .putStringSet("offline_transactions", saved + offlineTransaction)
                    .apply()

                pendingSyncCount.value = prefs.getStringSet(
                    "offline_transactions",
                    emptySet()
                )?.count { it.contains("UNSYNCED") } ?: 0

                shiftTopUpTotalThebe.value += amountThebe
                shiftCardFeesThebe.value += cardFee

                paymentResult.value = PaymentResult(
                    approved = true,
                    title = "TOP UP APPROVED",
                    amountThebe = amountThebe,
                    previousBalance = displayBalanceThebe,
                    newBalance = newBalance,
                    transactionId = transactionId,
                    message = if (cardFee > 0) {
                        "Card fee: P ${String.format("%.2f", cardFee / 100.0)}"
                    } else {
                        ""
                    },
                )

                topUpCardReady.value = false
                amountInput.value = ""
            }

            onTagHandled()
            return@LaunchedEffect
        }

        if (selectedTab.value == 2) {
            if (amountThebe > cardBalanceThebe) {
                paymentResult.value = PaymentResult(
                    approved = false,
                    title = "INSUFFICIENT BALANCE",
                    amountThebe = amountThebe,
                    previousBalance = cardBalanceThebe,
                    newBalance = cardBalanceThebe,
                    message = "Not enough funds on card",
                )

                onTagHandled()
                return@LaunchedEffect
            }

            val newBalance = cardBalanceThebe - amountThebe
            val newCounter = cardCounterValue + 1

            val updatedCardData =
                "AC1|$eventId|$newBalance|1|${newCounter.toString().padStart(6, '0')}"

            val writeOk = writeNfcText(tag, updatedCardData)
            val verifiedCardData = if (writeOk) readNfcText(tag) else null
            val writeVerified = writeOk && verifiedCardData == updatedCardData

            println("CASHOUT WRITE: ok=$writeOk verified=$writeVerified data=$updatedCardData readBack=$verifiedCardData")

            if (writeVerified) {
                val transactionId = UUID.randomUUID().toString().take(8).uppercase()
                val currentTime = System.currentTimeMillis()

                val offlineTransaction =
                    "$transactionId|$eventId|$vendorName|$deviceId|$scannedTag|CASH OUT|$amountThebe|$cardBalanceThebe|$newBalance|UNSYNCED|$currentTime|${operatorId.value}|${loadShiftId.value}|0|0|false"

                val saved = prefs.getStringSet(
                    "offline_transactions",
                    emptySet()
                ) ?: emptySet()

                prefs.edit()
                    .putStringSet("offline_transactions", saved + offlineTransaction)
                    .apply()

                pendingSyncCount.value = prefs.getStringSet(
                    "offline_transactions",
                    emptySet()
                )?.count { it.contains("UNSYNCED") } ?: 0

                shiftCashOutTotalThebe.value += amountThebe

                paymentResult.value = PaymentResult(
                    approved = true,
                    title = "CASH OUT APPROVED",
                    amountThebe = amountThebe,
                    previousBalance = cardBalanceThebe,
                    newBalance = newBalance,
                    transactionId = transactionId,
                )

                cashoutAuthenticated.value = false
                amountInput.value = ""
            }

            onTagHandled()
            return@LaunchedEffect
        }

        if (selectedTab.value == 0) {
            if (!cardActivated) {
                paymentResult.value = PaymentResult(
                    approved = false,
                    title = "CARD NOT ACTIVE",
                    previousBalance = cardBalanceThebe,
                    newBalance = cardBalanceThebe,
                    message = "Top up this card first",
                )

                onTagHandled()
                return@LaunchedEffect
            }

            if (amountThebe > cardBalanceThebe) {
                paymentResult.value = PaymentResult(
                    approved = false,
                    title = "INSUFFICIENT BALANCE",
                    amountThebe = amountThebe,
                    previousBalance = cardBalanceThebe,
                    newBalance = cardBalanceThebe,
                    message = "Not enough funds on card",
                )

                onTagHandled()
                return@LaunchedEffect
            }

            val newBalance = cardBalanceThebe - amountThebe
            val newCounter = cardCounterValue + 1

            val updatedCardData =
                "AC1|$eventId|$newBalance|1|${newCounter.toString().padStart(6, '0')}"

            val writeOk = writeNfcText(tag, updatedCardData)
            val verifiedCardData = if (writeOk) readNfcText(tag) else null
            val writeVerified = writeOk && verifiedCardData == updatedCardData

            println("CARD SALE WRITE: ok=$writeOk verified=$writeVerified data=$updatedCardData readBack=$verifiedCardData")

            if (writeVerified) {
                val transactionId = UUID.randomUUID().toString().take(8).uppercase()
                val currentTime = System.currentTimeMillis()

                val offlineTransaction =
                    "$transactionId|$eventId|$vendorName|$deviceId|$scannedTag|CARD SALE|$amountThebe|$cardBalanceThebe|$newBalance|UNSYNCED|$currentTime|${operatorId.value}|${loadShiftId.value}|0|0|false"

                val saved = prefs.getStringSet(
                    "offline_transactions",
                    emptySet()
                ) ?: emptySet()

                prefs.edit()
                    .putStringSet("offline_transactions", saved + offlineTransaction)
                    .apply()

                prefs.edit()
                    .putString("last_card_sale_$scannedTag", offlineTransaction)
                    .apply()

                pendingSyncCount.value = prefs.getStringSet(
                    "offline_transactions",
                    emptySet()
                )?.count { it.contains("UNSYNCED") } ?: 0

                paymentResult.value = PaymentResult(
                    approved = true,
                    title = "CARD SALE APPROVED",
                    amountThebe = amountThebe,
                    previousBalance = cardBalanceThebe,
                    newBalance = newBalance,
                    transactionId = transactionId,
                )

                cardSaleCardReady.value = false
                amountInput.value = ""
            }

            onTagHandled()
        }
    }

    if (showCashUp.value) {
        // Offline records: 1 event, 3 device, 5 type, 6 amount, 12 shift, 13 card fee, 17 payment method
        val shiftTopUps = (prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet())
            .map { it.split("|") }
            .filter {
                it.getOrNull(1) == eventId &&
                        it.getOrNull(3) == deviceId &&
                        it.getOrNull(5) == "TOP UP" &&
                        it.getOrNull(12) == loadShiftId.value
            }

        val cashTopUpsThebe = shiftTopUps
            .filter { it.getOrNull(17)?.trim()?.uppercase() == "CASH" }
            .sumOf { it.getOrNull(6)?.toIntOrNull() ?: 0 }
        val cardTopUpsThebe = shiftTopUps
            .filter { it.getOrNull(17)?.trim()?.uppercase() == "CARD" }
            .sumOf { it.getOrNull(6)?.toIntOrNull() ?: 0 }
        val totalTopUpsThebe = shiftTopUps.sumOf { it.getOrNull(6)?.toIntOrNull() ?: 0 }
        val unclassifiedTopUpsThebe = totalTopUpsThebe - cashTopUpsThebe - cardTopUpsThebe
        val cardFeesThebe = shiftTopUps.sumOf { it.getOrNull(13)?.toIntOrNull() ?: 0 }

        val cashOutsThebe = (prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet())
            .map { it.split("|") }
            .filter {
                loadShiftId.value.isNotBlank() &&
                        it.getOrNull(1) == eventId &&
                        it.getOrNull(3) == deviceId &&
                        it.getOrNull(5) == "CASH OUT" &&
                        it.getOrNull(12) == loadShiftId.value
            }
            .sumOf { it.getOrNull(6)?.toIntOrNull() ?: 0 }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            Text("SHIFT CASH UP", style = MaterialTheme.typography.headlineMedium)

            Spacer(Modifier.height(20.dp))

            Text("Operator: ${operatorId.value} - ${operatorName.value}")
            Text("Shift: ${loadShiftId.value}")

            Spacer(Modifier.height(20.dp))

            Text(String.format("Cash Top-Ups: P %.2f", cashTopUpsThebe / 100.0))
            Text(String.format("Card Top-Ups: P %.2f", cardTopUpsThebe / 100.0))

            Spacer(Modifier.height(8.dp))

            Text(
                String.format("TOTAL TOP-UPS: P %.2f", totalTopUpsThebe / 100.0),
                style = MaterialTheme.typography.titleLarge
            )

            if (unclassifiedTopUpsThebe != 0) {
                Text(
                    String.format("Unclassified Top-Ups: P %.2f", unclassifiedTopUpsThebe / 100.0),
                    color = MaterialTheme.colorScheme.error
                )
            }

            Text(String.format("Card Fees: P %.2f", cardFeesThebe / 100.0))
            Text(String.format("Cash Outs: P %.2f", cashOutsThebe / 100.0))

            Spacer(Modifier.height(25.dp))

            Button(
                onClick = {
                    val summary =
                        "$eventName • $deviceId\n" +
                                "Operator: ${operatorId.value} - ${operatorName.value}\n" +
                                "Shift: ${loadShiftId.value}\n" +
                                String.format("Cash Top-Ups: P %.2f\n", cashTopUpsThebe / 100.0) +
                                String.format("Card Top-Ups: P %.2f\n", cardTopUpsThebe / 100.0) +
                                String.format("TOTAL TOP-UPS: P %.2f\n", totalTopUpsThebe / 100.0) +
                                String.format("Unclassified Top-Ups: P %.2f\n", unclassifiedTopUpsThebe / 100.0) +
                                String.format("Card Fees: P %.2f\n", cardFeesThebe / 100.0) +
                                String.format("Cash Outs: P %.2f", cashOutsThebe / 100.0)

                    Toast.makeText(context, summary, Toast.LENGTH_LONG).show()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("CASH UP SUMMARY")
            }

            Spacer(Modifier.height(12.dp))

            Button(
                onClick = {
                    printShiftCashUpReport(
                        context, eventName, deviceId, cashTopUpsThebe, cardTopUpsThebe, totalTopUpsThebe,
                        unclassifiedTopUpsThebe, cardFeesThebe, cashOutsThebe, operatorName, operatorId, loadShiftId
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("PRINT")
            }

            Spacer(Modifier.height(12.dp))

            Button(
                onClick = {
                    operatorId.value = ""
                    operatorName.value = ""
                    loadShiftId.value = ""
                    shiftStarted.value = false
                    topUpAuthenticated.value = false
                    topUpCardReady.value = false
                    topUpPaymentMethod.value = ""
                    cashierPinInput.value = ""
                    amountInput.value = ""
                    shiftTopUpTotalThebe.value = 0
                    shiftCardFeesThebe.value = 0
                    shiftCashOutTotalThebe.value = 0
                    selectedTab.value = 1
                    showCashUp.value = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("END SHIFT")
            }

            Spacer(Modifier.height(12.dp))

            Button(
                onClick = { showCashUp.value = false },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("BACK")
            }
        }
        return
    }

    if (showTransactions.value) {
        // Newest first; the timestamp is the first number above 1e12 or the JSON "timestamp"
        val transactions = (prefs.getStringSet("offline_transactions", emptySet()) ?: emptySet())
            .sortedByDescending { tx ->
                if (tx.trimStart().startsWith("{")) {
                    try {
                        JSONObject(tx).optLong("timestamp", 0L)
                    } catch (_: Exception) {
                        0L
                    }
                } else {
                    tx.split("|")
                        .mapNotNull { it.toLongOrNull() }
                        .firstOrNull { it > 1_000_000_000_000L } ?: 0L
                }
            }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp)
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                Text("TRANSACTIONS", style = MaterialTheme.typography.headlineMedium)

                Spacer(Modifier.height(20.dp))

                Text("Stored offline: ${transactions.size}")

                Text(
                    if (isSyncing.value) "SYNCING..."
                    else if (isOnline.value) "ONLINE • AUTO SYNC EVERY 2 MIN"
                    else "OFFLINE • WAITING FOR CONNECTION"
                )

                Text("Pending sync: ${pendingSyncCount.value}")
                Text(lastSyncMessage.value)

                Spacer(Modifier.height(10.dp))
                Spacer(Modifier.height(15.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    listOf("ALL", "CARD SALE", "TOP UP").forEach { filter ->
                        if (transactionFilter.value == filter) {
                            Button(onClick = { transactionFilter.value = filter }) {
                                Text(filter)
                            }
                        } else {
                            OutlinedButton(onClick = { transactionFilter.value = filter }) {
                                Text(filter)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    listOf("CASH OUT", "REVERSAL", "BAR SALES").forEach { filter ->
                        if (transactionFilter.value == filter) {
                            Button(onClick = { transactionFilter.value = filter }) {
                                Text(filter)
                            }
                        } else if (transactionFilter.value == filter) {
                            Button(onClick = { transactionFilter.value = filter }) {
                                Text(filter)
                            }
                        } else {
                            OutlinedButton(onClick = { transactionFilter.value = filter }) {
                                Text(filter)
                            }
                        }
                    }
                }

                transactions.filter { tx ->
                    val parts = tx.split("|")

                    when (transactionFilter.value) {
                        "TOP UP" -> parts.contains("TOP UP")
                        "CARD SALE" -> parts.contains("CARD SALE")
                        "BAR SALES" -> parts.contains("MENU SALE") ||
                                parts.contains("MANUAL SALE") ||
                                try {
                                    val type = JSONObject(tx).optString("transactionType")
                                    type == "MENU SALE" || type == "MANUAL SALE"
                                } catch (_: Exception) {
                                    false
                                }
                        "REVERSAL" -> parts.contains("REVERSAL")
                        "CASH OUT" -> parts.contains("CASH OUT")
                        else -> true
                    }
                }.forEach { tx ->
                    // JSON bar sales are mapped onto a list with "MAIN BAR" at index 2
                    val parts = if (tx.trimStart().startsWith("{")) {
                        try {
                            val obj = JSONObject(tx)
                            listOf(
                                obj.optString("transactionId"),
                                obj.optString("eventId"),
                                "MAIN BAR",
                                obj.optString("vendorName"),
                                obj.optString("operatorName"),
                                obj.optString("shiftId"),
                                obj.optString("tagUid"),
                                obj.optString("transactionType"),
                                obj.optInt("amountThebe").toString(),
                                obj.optInt("oldBalance").toString(),
                                obj.optInt("newBalance").toString(),
                                obj.optString("status"),
                                obj.optLong("timestamp").toString()
                            )
                        } catch (_: Exception) {
                            tx.split("|")
                        }
                    } else {
                        tx.split("|")
                    }

                    val isBarSale = parts.size >= 12 && parts.getOrNull(2) == "MAIN BAR"

                    if (parts.size >= 10) {
                        val transactionId = parts[0]
                        val tagUid = if (isBarSale) parts[6] else parts[4]
                        val type = if (isBarSale) parts[7] else parts[5]
                        val amountThebe = (if (isBarSale) parts[8] else parts[6]).toIntOrNull() ?: 0
                        val oldBalanceThebe = (if (isBarSale) parts[9] else parts[7]).toIntOrNull() ?: 0
                        val newBalanceThebe = (if (isBarSale) parts[10] else parts[8]).toIntOrNull() ?: 0
                        val status = if (isBarSale) parts[11] else parts[9]
                        val timestamp = if (isBarSale) {
                            parts.lastOrNull()?.toLongOrNull()
                        } else {
                            parts.getOrNull(10)?.toLongOrNull()
                        }

                        val timeText = if (timestamp != null) {
                            SimpleDateFormat("dd MMM yyyy • HH:mm", Locale.getDefault()).format(Date(timestamp))
                        } else {
                            "Older transaction"
                        }

                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(type, style = MaterialTheme.typography.titleMedium)
                                Text(timeText, fontSize = 12.sp)
                                Text(String.format("Amount: P %.2f", amountThebe / 100.0))
                                Text(String.format("Old balance: P %.2f", oldBalanceThebe / 100.0))
                                Text(String.format("New balance: P %.2f", newBalanceThebe / 100.0))
                                Text("Card: $tagUid")
                                Text("Transaction: $transactionId")
                                Text("Status: $status")
                            }
                        }

                        Spacer(Modifier.height(10.dp))
                    }
                }

                Spacer(Modifier.height(20.dp))
            }

            Button(
                onClick = { showTransactions.value = false },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp)
            ) {
                Text("BACK")
            }
        }
        return
    }

    if (paymentResult.value != null) {
        val r = paymentResult.value!!

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(18.dp)
        ) {
            Text(
                r.title,
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(30.dp))

            if (r.approved && r.title != "CARD BALANCE") {
                Text(
                    String.format("Amount: P %.2f", r.amountThebe / 100.0),
                    style = MaterialTheme.typography.headlineLarge
                )

                Spacer(Modifier.height(25.dp))

                Text("Previous balance")
                Text(String.format("P %.2f", r.previousBalance / 100.0))

                Spacer(Modifier.height(15.dp))

                Text("NEW BALANCE", style = MaterialTheme.typography.titleLarge)
                Text(
                    String.format("P %.2f", r.newBalance / 100.0),
                    style = MaterialTheme.typography.headlineLarge
                )

                Spacer(Modifier.height(20.dp))

                Text("Transaction: ${r.transactionId}")
            } else {
                Text(
                    r.message,
                    style = if (r.title == "CARD BALANCE") {
                        MaterialTheme.typography.headlineMedium
                    } else {
                        MaterialTheme.typography.titleLarge
                    }
                )
            }

            Spacer(Modifier.height(40.dp))

            Button(
                onClick = {
                    if (r.approved) amountInput.value = ""
                    paymentResult.value = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
            ) {
                Text("OK")
            }
        }
        return
    }

    if (selectedTab.value == 3 && adminAuthenticated.value && voidTx.value != null && !showVoidConfirm.value) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val tx = voidTx.value!!.split("|")
            val saleTransactionId = tx[0]
            val saleAmountThebe = tx[6].toIntOrNull() ?: 0

            Text("LAST CARD SALE", style = MaterialTheme.typography.headlineSmall)

            Spacer(Modifier.height(20.dp))

            Text("Transaction: $saleTransactionId")

            Spacer(Modifier.height(10.dp))

            Text(
                String.format("Amount: P%.2f", saleAmountThebe / 100.0),
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(25.dp))

            Button(
                onClick = { showVoidConfirm.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("CONFIRM VOID")
            }

            Spacer(Modifier.height(10.dp))

            OutlinedButton(
                onClick = {
                    voidTx.value = null
                    showVoidConfirm.value = false
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("CANCEL")
            }
        }
        return
    }

    if (selectedTab.value == 3 && adminAuthenticated.value && voidTx.value != null && showVoidConfirm.value) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("TAP SAME CARD TO VOID", style = MaterialTheme.typography.headlineSmall)

            Spacer(Modifier.height(15.dp))

            Text("Tap the same customer card again to complete the reversal.")

            if (voidMessage.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(voidMessage.value)
            }

            Spacer(Modifier.height(20.dp))

            OutlinedButton(
                onClick = { showVoidConfirm.value = false },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("CANCEL")
            }
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(18.dp)
    ) {
        Text("AFRICAN CASHLESS", style = MaterialTheme.typography.titleSmall)

        Text(
            "$eventName • $vendorName",
            fontSize = 12.sp,
            maxLines = 1
        )

        Text(
            "$deviceId • ${operatorId.value} - ${operatorName.value}",
            fontSize = 11.sp,
            maxLines = 1
        )

        Spacer(Modifier.height(6.dp))

        TabRow(selectedTabIndex = selectedTab.value) {
            listOf(
                "Card Sale",
                "Top Up",
                "Cash Out",
                "Void"
            ).forEachIndexed { index: Int, label: String ->

                Tab(
                    selected = selectedTab.value == index,
                    onClick = {
                        selectedTab.value = index
                        amountInput.value = ""

                        if (index != 3) {
                            adminAuthenticated.value = false
                            adminPinInput.value = ""
                            voidMessage.value = ""
                            voidTx.value = null
                        }
                    },
                    text = { Text(label) }
                )
            }
        }

        Spacer(Modifier.height(30.dp))

        if (selectedTab.value == 2 && !cashoutAuthenticated.value) {
            Text(
                text = "CASH OUT LOCKED",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(15.dp))

            Text("Enter Cash Out PIN")

            Spacer(Modifier.height(10.dp))

            OutlinedTextField(
                value = cashoutPinInput.value,
                onValueChange = {
                    cashoutPinInput.value = it
                    cashoutPinError.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("PIN") },
                singleLine = true,
            )

            Spacer(Modifier.height(15.dp))

            Button(
                onClick = {
                    val savedPin = prefs.getString("cash_out_pin", "") ?: ""

                    if (cashoutPinInput.value.isNotEmpty() && cashoutPinInput.value == savedPin) {
                        cashoutAuthenticated.value = true
                        cashoutPinError.value = ""
                    } else {
                        cashoutPinError.value = "Incorrect PIN"
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("UNLOCK")
            }

            if (cashoutPinError.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(cashoutPinError.value)
            }
        } else if (selectedTab.value == 3 && !adminAuthenticated.value) {
            Text(
                text = "VOID LOCKED",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(20.dp))

            Text("Enter Admin PIN")

            Spacer(Modifier.height(10.dp))

            OutlinedTextField(
                value = adminPinInput.value,
                onValueChange = {
                    adminPinInput.value = it
                    voidMessage.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("PIN") },
                singleLine = true,
            )

            Spacer(Modifier.height(15.dp))

            Button(
                onClick = {
                    val savedPin = prefs.getString("void_pin", "") ?: ""

                    if (adminPinInput.value.isNotEmpty() && adminPinInput.value == savedPin) {
                        adminAuthenticated.value = true
                        voidMessage.value = ""
                    } else {
                        voidMessage.value = "Incorrect PIN"
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("UNLOCK")
            }

            if (voidMessage.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(voidMessage.value)
            }
        } else if (selectedTab.value == 3 && adminAuthenticated.value && voidTx.value == null) {
            Text(
                text = "TAP CUSTOMER CARD",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(15.dp))

            Text("The system will find the last CARD SALE on this card.")

            if (voidMessage.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(voidMessage.value)
            }

            Spacer(Modifier.height(20.dp))
        } else if (selectedTab.value == 1 && !topUpAuthenticated.value) {
            Text(
                text = "TOP UP LOCKED",
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(12.dp))

            Text("Enter cashier PIN")

            Spacer(Modifier.height(10.dp))

            OutlinedTextField(
                value = cashierPinInput.value,
                onValueChange = { cashierPinInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("PIN") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                ),
            )

            Spacer(Modifier.height(15.dp))

            Button(
                onClick = {
                    val operator = operators.firstOrNull { it.second == cashierPinInput.value }

                    if (operator != null) {
                        operatorId.value = operator.first.second
                        operatorName.value = operator.first.third

                        if (loadShiftId.value.isBlank()) {
                            loadShiftId.value = "$eventId-$deviceId-${System.currentTimeMillis()}"
                        }

                        shiftStarted.value = true
                        topUpAuthenticated.value = true
                        pinError.value = ""
                    } else {
                        pinError.value = "Incorrect PIN"
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
            ) {
                Text("UNLOCK")
            }

            Spacer(Modifier.height(15.dp))

            Text(pinError.value)

            Spacer(Modifier.weight(1f))
        } else {
            Text(
                text = when (selectedTab.value) {
                    0 -> "CARD SALE"
                    1 -> "TOP UP"
                    2 -> "CASH OUT"
                    3 -> "VOID"
                    else -> ""
                },
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(10.dp))

            Text(
                when (selectedTab.value) {
                    0 -> "Enter amount to deduct"
                    1 -> "Enter amount to add"
                    2 -> "Enter amount to cash out"
                    3 -> "Select a card sale to reverse"
                    else -> ""
                }
            )

            Spacer(Modifier.height(20.dp))

            OutlinedTextField(
                value = amountInput.value,
                onValueChange = { amountInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(if (selectedTab.value == 2) "Cash out amount (P)" else "Amount (P)")
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                    }
                )
            )

            Spacer(Modifier.height(30.dp))

            Text(
                when (selectedTab.value) {
                    0 -> "SALE AMOUNT"
                    1 -> "TOP UP AMOUNT"
                    2 -> "CASH OUT AMOUNT"
                    3 -> "VOID AMOUNT"
                    else -> ""
                }
            )

            val amountDouble = amountInput.value.toDoubleOrNull() ?: 0.0

            Text(
                text = "P ${String.format("%.2f", amountDouble)}",
                style = MaterialTheme.typography.headlineLarge
            )

            Spacer(Modifier.height(12.dp))

            if (selectedTab.value == 0) {
                Button(
                    onClick = {
                        if ((amountInput.value.toDoubleOrNull() ?: 0.0) > 0.0) {
                            cardSaleCardReady.value = true
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    enabled = (amountInput.value.toDoubleOrNull() ?: 0.0) > 0.0 && !cardSaleCardReady.value
                ) {
                    Text(if (cardSaleCardReady.value) "TAP CARD NOW" else "CHARGE CARD")
                }

                Spacer(Modifier.height(15.dp))
            }

            if (selectedTab.value == 1 && topUpAuthenticated.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Button(
                        onClick = {
                            if ((amountInput.value.toDoubleOrNull() ?: 0.0) > 0.0) {
                                topUpPaymentMethod.value = "CASH"
                                topUpCardReady.value = true
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp),
                        enabled = (amountInput.value.toDoubleOrNull() ?: 0.0) > 0.0 && !topUpCardReady.value
                    ) {
                        Text("CASH")
                    }

                    Button(
                        onClick = {
                            if ((amountInput.value.toDoubleOrNull() ?: 0.0) > 0.0) {
                                topUpPaymentMethod.value = "CARD"
                                topUpCardReady.value = true
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp),
                        enabled = (amountInput.value.toDoubleOrNull() ?: 0.0) > 0.0 && !topUpCardReady.value
                    ) {
                        Text("CARD")
                    }
                }

                Spacer(Modifier.height(15.dp))
            }

            Text(
                "TAP CUSTOMER CARD",
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )

            Spacer(Modifier.height(10.dp))

            OutlinedButton(
                onClick = { showTransactions.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("TRANSACTIONS")
            }

            Spacer(Modifier.height(10.dp))

            if (shiftStarted.value) {
                Button(
                    onClick = { showCashUp.value = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("SHIFT CASH UP")
                }

                Spacer(Modifier.height(10.dp))
            }

            TextButton(
                onClick = onUnpair,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 24.dp)
            ) {
                Text("UNPAIR DEVICE")
            }
        }
    }
}

/*
 * Holds the state helpers and composables for a shift-based card payment screen. The caller owns
 * all MutableState values and passes them in, so every helper changes the caller's screen state
 * directly. saveShiftClosure stores a closed-shift record in SharedPreferences and resets the
 * shift's fields. The tab row switches screens, and the Close tab opens the closure dialog. The
 * card composable shows amounts kept as integers in hundredths, and the small helpers set the
 * dialog, panel, receipt and pending-result flags.
 */
fun saveShiftClosure(
    vendor: String,
    terminal: String,
    preferences: SharedPreferences,
    context: Context,
    operatorName: MutableState<String>,
    shiftName: MutableState<String>,
    cardNumber: MutableState<String>,
    showConfirm: MutableState<Boolean>,
    showAmount: MutableState<Boolean>,
    showBalance: MutableState<Boolean>,
    amountText: MutableState<String>,
    transactionText: MutableState<String>,
    statusText: MutableState<String>,
    amountValue: MutableState<Int>,
    balanceBefore: MutableState<Int>,
    balanceAfter: MutableState<Int>,
    tabIndex: MutableState<Int>,
    showDialog: MutableState<Boolean>,
    dialog: DialogInterface,
    which: Int
) {
    // This key is built from operatorName before the reset below clears it, so this line must stay
    // ahead of that reset.
    val activeKey = "active_load_shift_${vendor}_${terminal}_${operatorName.value}"
    // The set from getStringSet is copied into a new mutable set because Android's
    // SharedPreferences must not have its returned instance modified. A missing entry starts an
    // empty set.
    val closedSet = preferences.getStringSet("closed_load_shifts", emptySet())?.toMutableSet() ?: mutableSetOf()
    // Closed shift record: vendor|terminal|operator|shift|closedAtMillis
    closedSet.add("${vendor}|${terminal}|${operatorName.value}|${shiftName.value}|${System.currentTimeMillis()}")
    // commit writes synchronously and returns whether the write succeeded. The record is added and
    // the active key removed in one edit, so either both are saved or neither is.
    val saved = preferences.edit()
        .putStringSet("closed_load_shifts", closedSet)
        .remove(activeKey)
        .commit()
    // The fields are reset only after a successful write. On failure they stay in place, so the
    // user can try closing the shift again.
    if (saved) {
        shiftName.value = ""
        operatorName.value = ""
        cardNumber.value = ""
        showConfirm.value = false
        showAmount.value = false
        showBalance.value = false
        amountText.value = ""
        transactionText.value = ""
        statusText.value = ""
        amountValue.value = 0
        balanceBefore.value = 0
        balanceAfter.value = 0
        // Index 1 is the "App" tab, so a successful closure lands the user there.
        tabIndex.value = 1
        showDialog.value = false
    } else {
        Toast.makeText(context, "Could not save shift closure", Toast.LENGTH_LONG).show()
    }
}

private fun selectOption(option: String, selectedOption: MutableState<String>) {
    selectedOption.value = option
}

@Composable
private fun RowScope.optionButtonLabel(label: String) {
    Text(label)
}

@Composable
private fun shiftTabs(
    tabIndex: MutableState<Int>,
    showConfirm: MutableState<Boolean>,
    showAmount: MutableState<Boolean>,
    showBalance: MutableState<Boolean>,
    showDialog: MutableState<Boolean>,
    allowShiftCloseEdit: MutableState<Boolean>
) {
    // The tab indices do not follow the display order. "App" is shown first but has index 1, and
    // "Shift Info" has index 0.
    Tab(selected = tabIndex.value == 1,
        onClick = {
            tabIndex.value = 1
            showConfirm.value = false
        },
        text = { Text("App") }
    )
    Tab(selected = tabIndex.value == 0,
        onClick = {
            tabIndex.value = 0
            showConfirm.value = false
        },
        text = { Text("Shift Info") }
    )
    Tab(selected = tabIndex.value == 2,
        onClick = {
            tabIndex.value = 2
            showConfirm.value = false
        },
        text = { Text("Amount") }
    )
    // Choosing Close hides the confirm, amount and balance views and turns off allowShiftCloseEdit
    // before opening the closure dialog.
    Tab(selected = tabIndex.value == 3,
        onClick = {
            tabIndex.value = 3
            showConfirm.value = false
            showAmount.value = false
            showBalance.value = false
            allowShiftCloseEdit.value = false
            showDialog.value = true
        },
        text = { Text("Close") }
    )
}

@Composable
private fun ColumnScope.shiftCard(
    title: String?,
    subtitle: String?,
    amountValue: Int,
    balanceBefore: Int,
    balanceAfter: Int,
    showConfirm: Boolean,
    parsedShift: List<String>,
    card: String,
    transactionText: String,
    statusText: String
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // Both title and subtitle are forced non-null, so passing null throws a
        // NullPointerException.
        Text(title!!, style = MaterialTheme.typography.titleMedium)
        Text(subtitle!!)
        // Amounts are integers in hundredths. For example, 12345 / 100.0 formats as "123.45".
        Text("Amount: P ${"%.2f".format(amountValue / 100.0)}")
        Text("Balance: P ${"%.2f".format(balanceBefore / 100.0)} → P ${"%.2f".format(balanceAfter / 100.0)}")

        if (showConfirm) {
            // When showConfirm is true, parsedShift must have at least six elements, or indexing
            // it throws.
            Text("Operator: ${parsedShift[4]}")
            Text("Shift: ${parsedShift[5]}")
        }

        Text("Card: $card")
        Text("Transaction: $transactionText")
        Text("Status: $statusText")
    }
}

private fun dismissReceipt(showReceipt: MutableState<Boolean>) {
    showReceipt.value = false
}

private fun handlePaymentResult(
    result: PaymentResult,
    statusText: MutableState<String>,
    pendingPaymentResult: MutableState<PaymentResult?>
) {
    // statusText is cleared only for an approved result, so a declined result keeps its message.
    // The pending result is cleared in both cases.
    if (result.approved) {
        statusText.value = ""
    }
    pendingPaymentResult.value = null
}

private fun openPanel(showPanel: MutableState<Boolean>) {
    showPanel.value = true
}

/**
 * Closing the panel also drops any pending payment result, which hidePanel does not do.
 */
private fun closePanel(pendingPaymentResult: MutableState<PaymentResult?>, showPanel: MutableState<Boolean>) {
    pendingPaymentResult.value = null
    showPanel.value = false
}

private fun hidePanel(showPanel: MutableState<Boolean>) {
    showPanel.value = false
}

/*
 * Event handlers for a payment terminal screen that change Compose MutableState holders owned by
 * the caller. Transaction types are coded 0 sale, 1 top up, 2 cash out and 3 void, matching the
 * labels in AmountLabel. Picking a type always clears the amount. The cash-out and void PIN checks
 * compare the typed PIN with strings in SharedPreferences and set unlock flags. Opening a load
 * shift picks an operator by PIN and saves a shift number. Charge and payment handlers act only
 * when the amount gives a positive number of cents.
 */
/**
 * Code 1 is top up; the amount is cleared so a value typed under another type does not carry over.
 */
internal fun selectTopUp(transactionType: MutableState<Int>, amount: MutableState<String>) {
    transactionType.value = 1
    amount.value = ""
}

internal fun selectSale(transactionType: MutableState<Int>, amount: MutableState<String>) {
    transactionType.value = 0
    amount.value = ""
}

internal fun selectCashOut(transactionType: MutableState<Int>, amount: MutableState<String>) {
    transactionType.value = 2
    amount.value = ""
}

// Switches to void mode and locks it again until the admin PIN is entered.
internal fun selectVoid(
    transactionType: MutableState<Int>,
    amount: MutableState<String>,
    voidUnlocked: MutableState<Boolean>,
    voidPin: MutableState<String>,
    voidPinError: MutableState<String>,
    voidTarget: MutableState<String?>
) {
    transactionType.value = 3
    amount.value = ""
    voidUnlocked.value = false
    voidPin.value = ""
    voidPinError.value = ""
    voidTarget.value = null
}

internal fun onCashOutPinChange(
    cashOutPin: MutableState<String>,
    cashOutPinError: MutableState<String>,
    value: String
) {
    cashOutPin.value = value
    cashOutPinError.value = ""
}

internal fun verifyCashOutPin(
    preferences: SharedPreferences,
    cashOutPin: MutableState<String>,
    cashOutUnlocked: MutableState<Boolean>,
    cashOutPinError: MutableState<String>
) {
    // A missing key reads as an empty string. On success the typed PIN is cleared. On failure the
    // entry stays and the error shows until onCashOutPinChange clears it on the next edit.
    if (cashOutPin.value == preferences.getString("cash_out_pin", "").orEmpty()) {
        cashOutUnlocked.value = true
        cashOutPin.value = ""
        cashOutPinError.value = ""
    } else {
        cashOutPinError.value = "INVALID CASH OUT PIN"
    }
}

internal fun onVoidPinChange(
    voidPin: MutableState<String>,
    voidPinError: MutableState<String>,
    value: String
) {
    voidPin.value = value
    voidPinError.value = ""
}

internal fun verifyVoidPin(
    preferences: SharedPreferences,
    voidPin: MutableState<String>,
    voidUnlocked: MutableState<Boolean>,
    voidPinError: MutableState<String>
) {
    // Same flow as the cash-out check, but against the separate "void_pin" entry, so the two PINs
    // are set apart.
    if (voidPin.value == preferences.getString("void_pin", "").orEmpty()) {
        voidUnlocked.value = true
        voidPin.value = ""
        voidPinError.value = ""
    } else {
        voidPinError.value = "INVALID ADMIN PIN"
    }
}

internal fun onLoadPinChange(loadPin: MutableState<String>, value: String) {
    loadPin.value = value
}

// Finds the operator whose PIN was entered and opens their load shift, reusing the stored
// shift number for this vendor, terminal and operator or creating a new one.
internal fun openLoadShift(
    operators: List<Pair<Triple<String, String, String>, String>>,
    vendorKey: String,
    terminalKey: String,
    preferences: SharedPreferences,
    loadPin: MutableState<String>,
    operatorId: MutableState<String>,
    operatorName: MutableState<String>,
    shiftNo: MutableState<String>,
    shiftStarted: MutableState<Boolean>,
    showLoadTerminal: MutableState<Boolean>,
    loadPinError: MutableState<String>
) {
    // The first operator whose PIN (the pair's second value) matches wins, so duplicate PINs
    // resolve by list order. From the triple, the second item is used as the id and the third as
    // the name.
    val match = operators.firstOrNull { it.second == loadPin.value }
    if (match != null) {
        operatorId.value = match.first.second
        operatorName.value = match.first.third
        // The key joins vendor, terminal and operator name, so each combination keeps its own shift
        // number until saveShiftClosure removes the same key.
        val shiftKey = "active_load_shift_" + vendorKey + "_" + terminalKey + "_" + operatorName.value
        // A blank or missing value makes a new number from the first 8 characters of a random
        // UUID, uppercased. For example, "3f2a9c1b-…" gives "3F2A9C1B".
        shiftNo.value = preferences.getString(shiftKey, "").orEmpty().ifBlank {
            UUID.randomUUID().toString().take(8).uppercase(Locale.ROOT)
        }
        // The number is written back so the next open for the same key reuses it. apply() saves in
        // the background.
        preferences.edit().putString(shiftKey, shiftNo.value).apply()
        shiftStarted.value = true
        showLoadTerminal.value = true
        loadPin.value = ""
        loadPinError.value = ""
    } else {
        loadPinError.value = "INCORRECT PIN"
    }
}

internal fun onAmountChange(amount: MutableState<String>, value: String) {
    amount.value = value
}

@Composable
internal fun AmountLabel(transactionType: MutableState<Int>) {
    when (transactionType.value) {
        0 -> Text("Sale amount (P)")
        1 -> Text("Top up amount (P)")
        2 -> Text("Cash out amount (P)")
        3 -> Text("Void amount")
    }
}

internal fun KeyboardActionScope.onAmountDone(keyboardController: SoftwareKeyboardController?) {
    // With a null controller this does nothing.
    keyboardController?.hide()
}

// Arms the terminal for a card tap once a positive amount (in cents) has been entered.
internal fun armCharge(amount: MutableState<String>, readyForCard: MutableState<Boolean>) {
    // "12.345" gives 1234.5, which rounds to 1235 and arms the tap. "0.004" rounds to 0 and text
    // that does not parse counts as 0, so neither arms it. A failed check leaves readyForCard as
    // it was.
    if (((amount.value.toDoubleOrNull() ?: 0.0) * 100.0).roundToInt() > 0) {
        readyForCard.value = true
    }
}

@Composable
internal fun RowScope.ChargeButtonText(readyForCard: MutableState<Boolean>) {
    Text(if (readyForCard.value) "READY - TAP CARD" else "CHARGE")
}

internal fun chooseCashPayment(
    amount: MutableState<String>,
    paymentMethod: MutableState<String>,
    confirmPayment: MutableState<Boolean>
) {
    // Same positive-cents check as armCharge. The method is set before the confirm flag so the
    // confirm step sees it.
    if (((amount.value.toDoubleOrNull() ?: 0.0) * 100.0).roundToInt() > 0) {
        paymentMethod.value = "CASH"
        confirmPayment.value = true
    }
}

internal fun chooseCardPayment(
    amount: MutableState<String>,
    paymentMethod: MutableState<String>,
    confirmPayment: MutableState<Boolean>
) {
    if (((amount.value.toDoubleOrNull() ?: 0.0) * 100.0).roundToInt() > 0) {
        paymentMethod.value = "CARD"
        confirmPayment.value = true
    }
}

internal fun openReports(showReports: MutableState<Boolean>) {
    showReports.value = true
}

/**
 * This only raises the request flag; shiftStarted is not changed here.
 */
internal fun requestCloseShift(showCloseShift: MutableState<Boolean>) {
    showCloseShift.value = true
}
