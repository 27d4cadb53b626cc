/*
 * Gives every test a fresh PosServer, built from a devices file and a temp path deleted on
 * creation, and publishes its url in the pos.server.url property before the test body runs. A test
 * pairs first, through pairAs, and then calls launch(). tap() dereferences the scenario that
 * launch() sets, so it fails if used before launch(). The screen helpers wait for Compose to go
 * idle after clicks and taps. The record helpers read the offline_transactions set from the
 * african_cashless prefs.
 */
package com.example.africancashless

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.africancashless.stubs.Cards
import com.example.africancashless.stubs.PosServer
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

// What the tests share: the POS server stand-in, the app's prefs, MainActivity as the launcher
// starts it, card taps, and the screen actions of a user.
@RunWith(RobolectricTestRunner::class)
abstract class AppTestSupport {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var server: PosServer
    /**
     * Null until launch(), so stop() and tap() can tell whether an activity exists.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    val prefs: SharedPreferences
        get() = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("african_cashless", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        // These sinks are static, so they are cleared to keep taps and prints from an earlier test
        // out of this one.
        Cards.messages.clear()
        SunmiPrinterService.printed.clear()
        startServer(File("stubs/server/devices.json"))
    }

    fun startServer(devices: File) {
        // The temp file is deleted at once, so only its unique path is kept and no file exists
        // there when the server is built.
        server = PosServer(devices, File.createTempFile("transactions", ".jsonl").apply { delete() })
        // Overwritten on each call, so a test that calls startServer(devices) again replaces the
        // url set in @Before.
        System.setProperty("pos.server.url", server.url)
    }

    @After
    fun stop() {
        // The safe call covers tests that never launched an activity.
        scenario?.close()
        server.close()
    }

    // Pairs through the app's own submitPairingCode, as the pairing screen does.
    fun pairAs(code: String) {
        // Fresh state holders and an empty callback fill the screen's parameters, and only what
        // lands in prefs is used afterwards.
        submitPairingCode(mutableStateOf(code), prefs, {}, mutableStateOf(""))
        // The call may return before pairing_code is written, hence the wait.
        waitFor { prefs.contains("pairing_code") }
    }

    /**
     * Polls up to 200 times and sleeps 25 ms after each miss, so it waits about 5 s in all before
     * it throws. Each check first drains the main looper so that posted work has run.
     */
    fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not met")
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    fun tap(uid: String, readOnly: Boolean = false) {
        scenario!!.onActivity { Cards.tap(it, uid, readOnly) }
        compose.waitForIdle()
    }

    /**
     * Scrolls the node into view so clicks reach rows below the fold. onNodeWithText still
     * requires exactly one match.
     */
    fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).apply {
        try {
            performScrollTo()
        } catch (_: AssertionError) {
            // Not inside a scrolling column.
        }
    }

    fun click(text: String) {
        node(text).performClick()
        compose.waitForIdle()
    }

    /**
     * Finds an editable node whose label or text matches, so the label must be unique among text
     * fields.
     */
    fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    }

    /**
     * Waits up to 5 s and accepts any number of matches, unlike node(), which needs exactly one.
     */
    fun see(text: String) {
        compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Checks at once and does not wait.
     */
    fun gone(text: String) = compose.onNodeWithText(text).assertDoesNotExist()

    /**
     * Falls back to an empty list when nothing has been stored yet.
     */
    fun records(): List<String> = prefs.getStringSet("offline_transactions", emptySet())!!.toList()

    /**
     * Plain records are pipe-separated text, so only entries starting with { are parsed as JSON
     * and then filtered on transactionType.
     */
    fun jsonRecords(type: String) = records().filter { it.startsWith("{") }.map { JSONObject(it) }
        .filter { it.getString("transactionType") == type }
}

// The active network reaches the internet, as the terminals' sync loops check.
fun online() {
    val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
    // The shadow lets a test attach capabilities to the current active network, and
    // NET_CAPABILITY_INTERNET is the one checked for internet access.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}
