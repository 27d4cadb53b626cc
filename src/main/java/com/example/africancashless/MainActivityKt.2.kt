/*
 * Switches the device between pairing and its working screen using values kept in
 * SharedPreferences. AfricanCashlessApp reads "pairing_code" into Compose state. While that state
 * is null it shows PairingScreen, whose onPaired callback stores the code and sets the state, so
 * the app recomposes into the role branch. There "device_role" chooses VendorPOS or LoadTerminal;
 * both get the same NFC callbacks and an unpair action protected by the stored void PIN. Removing
 * the pairing keys and setting the state back to null is the only way back to pairing.
 */
package com.example.africancashless

import android.content.SharedPreferences
import android.nfc.Tag
import android.text.InputType
import android.widget.EditText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AfricanCashlessApp(
    prefs                    : SharedPreferences,
    scannedTag               : String?,
    scannedNfcTag            : Tag?,
    readNfcText              : (Tag?) -> String?,
    writeNfcText             : (Tag?, String) -> Boolean,
    onTagHandled             : () -> Unit
) {

    // The preference is read only on first composition; later writes to "pairing_code" reach the
    // UI only through assignments to pairingCodeState in this function.
    var pairingCodeState by remember {

        mutableStateOf(prefs.getString("pairing_code", null))
    }

    when {

        pairingCodeState == null -> {

            PairingScreen(
                                prefs = prefs,

                onPaired = { newCode ->

                    prefs.edit().putString("pairing_code", newCode).apply()

                    pairingCodeState = newCode
                }
            )
        }

        else -> {

            // A missing role becomes the empty string, which matches neither terminal role and
            // leads to the invalid-configuration branch.
            val role = prefs.getString("device_role", "") ?: ""

            // Captured during composition because the dialogs below are built later, inside click
            // callbacks, where LocalContext cannot be read.
            val context = LocalContext.current

            // Unpairing takes two dialogs: the first checks the PIN and the second asks for
            // confirmation before anything is removed.
            val unpairDevice = {

                val pinInput = EditText(context).apply {

                    hint = "VOID PIN"

                    // Combining the number class with the password variation gives a numeric
                    // keypad and hides the digits as they are typed.
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                }

                android.app.AlertDialog.Builder(context)

                    .setTitle("ADMIN PIN REQUIRED")

                    .setMessage("Enter the event VOID PIN to unpair this device.")

                    .setView(pinInput)

                    .setNegativeButton("CANCEL", null)

                    .setPositiveButton("CONTINUE") { _, _ ->

                        val requiredPin = prefs.getString("void_pin", "") ?: ""

                        val enteredPin = pinInput.text.toString()

                        // The PIN must be non-blank and match exactly. If no "void_pin" is stored,
                        // requiredPin is "", so every entry, including an empty one, shows
                        // INCORRECT PIN.
                        if (requiredPin.isNotBlank() && enteredPin == requiredPin) {

                            android.app.AlertDialog.Builder(context)

                                .setTitle("UNPAIR DEVICE?")

                                .setMessage(
                                    "WARNING:\n\n" +
                                            "This device will need internet access before it can be paired again.\n\n" +
                                            "Are you sure you want to unpair?"
                                )

                                .setNegativeButton("CANCEL", null)

                                .setPositiveButton("UNPAIR") { _, _ ->

                                    prefs.edit()

                                        .remove("pairing_code")

                                        .remove("event_id")

                                        .remove("event_name")

                                        .remove("vendor_name")

                                        .remove("device_id")

                                        .remove("device_role")

                                        .remove("menu_json")

                                        .remove("card_fee_thebe")

                                        .remove("void_pin")

                                        .remove("cash_out_pin")

                                        .remove("operators_json")

                                        .apply()

                                    // apply updates the in-memory preferences at once. Resetting
                                    // the state afterwards recomposes to PairingScreen, which sees
                                    // the cleared values.
                                    pairingCodeState = null
                                }

                                .show()

                        } else {

                            android.widget.Toast.makeText(
                                context,
                                "INCORRECT PIN",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    .show()
            }

            // Matching is exact and case-sensitive, so "vendor" or "Load" fall to the else branch.
            when (role) {
                "VENDOR" -> {

                    VendorPOS(
                        prefs,
                        scannedTag,
                        scannedNfcTag,
                        readNfcText,
                        writeNfcText,
                        onTagHandled,
                        unpairDevice
                    )
                }

                "LOAD" -> {
                    LoadTerminal(
                        prefs,
                        scannedTag,
                        scannedNfcTag,
                        readNfcText,
                        writeNfcText,
                        onTagHandled,
                        unpairDevice
                    )
                }

                else -> {

                    InvalidConfigurationScreen(

                        {

                            // This reset removes only the pairing, event, vendor, device and menu
                            // keys. The card fee, both PINs and the operators list stay stored,
                            // unlike the PIN-protected unpair above.
                            prefs.edit()

                                .remove("pairing_code")

                                .remove("event_id")

                                .remove("event_name")

                                .remove("vendor_name")

                                .remove("device_id")

                                .remove("device_role")

                                .remove("menu_json")

                                .apply()

                            pairingCodeState = null
                        }
                    )
                }
            }
        }
    }
}


@Composable
fun PairingScreen(
    prefs: SharedPreferences,
    onPaired: (String) -> Unit
) {

    // Both values live in remember, so they survive recomposition but are lost when PairingScreen
    // leaves composition, for example after a successful pair.
    val pairingCode = remember { mutableStateOf("") }

    val status = remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(30.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Text(
            text = "AFRICAN CASHLESS",
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(modifier = Modifier.height(15.dp))

        Text(
            text = "DEVICE SETUP",
            style = MaterialTheme.typography.titleLarge
        )

        Spacer(modifier = Modifier.height(30.dp))

        // Every edit is upper-cased before it is stored, so the field and the value passed on
        // never contain lowercase letters.
        OutlinedTextField(

            value = pairingCode.value,

            onValueChange = { newValue ->

                pairingCode.value = newValue.uppercase()
            },

            modifier = Modifier.fillMaxWidth(),

            label = { Text("PAIRING CODE") }
        )

        Spacer(modifier = Modifier.height(20.dp))

        // onPairClick gets the state holders themselves rather than their current values, so it
        // reads the latest code and its writes to status show up in the text below.
        Button(

            onClick = {

                onPairClick(pairingCode, prefs, onPaired, status)
            },

            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
        ) {

            Text("PAIR DEVICE")
        }

        Spacer(modifier = Modifier.height(15.dp))

        // Empty until onPairClick sets a message, so this line takes no visible space at first.
        Text(text = status.value)

        Spacer(modifier = Modifier.height(30.dp))
    }
}
