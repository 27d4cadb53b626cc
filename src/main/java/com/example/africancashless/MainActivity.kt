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

/**
 * Sends the typed code to the server; on success it copies the returned device configuration into
 * prefs and then notifies the caller, and on failure it only sets errorMessage, leaving prefs
 * unchanged.
 */
private fun submitPairingCode(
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
