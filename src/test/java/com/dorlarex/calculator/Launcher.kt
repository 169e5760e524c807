package com.dorlarex.calculator

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dorlarex.calculator.Screens.tap
import com.dorlarex.calculator.Screens.texts
import ecb.EcbServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app under Robolectric, its host here, on Wi-Fi with the ECB stand-in running; shows
 *  each tab, writes target/screens/<tab>.png and prints the texts on screen. Not a test: the
 *  README's start command runs it by name. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class Launcher {
    @Test
    fun start() {
        val ecb = EcbServer().start()
        try {
            val app = Screens.launch().get()
            Screens.wifi(app)
            File("target/screens").mkdirs()
            for (tab in listOf("Calculator", "Currency", "Units")) {
                app.tap(tab)
                if (tab == "Currency") Screens.waitFor { !app.rates.updating && app.rates.history != null }
                val screen = app.window.decorView
                val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                screen.draw(Canvas(bitmap))
                File("target/screens/$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== $tab\n" + app.texts().joinToString("\n"))
            }
        } finally {
            ecb.stop()
        }
    }
}
