// The README's start command (not a test): launches MainActivity in Robolectric, the host here,
// with the POS server stand-in running, saves a PNG of the screen that it opens under target/ and
// prints its path.
package com.example.africancashless.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.example.africancashless.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        PosServer(File("stubs/server/devices.json"), File("target/pos-server/transactions.jsonl")).use { server ->
            System.setProperty("pos.server.url", server.url)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                shadowOf(Looper.getMainLooper()).idle()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val file = File("target/start/main-activity.png").absoluteFile
                    file.parentFile.mkdirs()
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("MainActivity's screen: ${file.path}")
                }
            }
        }
    }
}
