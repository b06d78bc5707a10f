package com.evdaro.wallet

import android.graphics.Bitmap
import android.graphics.Canvas
import com.evdaro.wallet.stubs.BackendStub
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the app as Android would start it, on the stand-ins. Not part of the test run
 * (surefire excludes it); `mvn test -Dtest=StartApp` runs it, prints each tab and writes
 * target/start/<tab>.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartApp : AppTest() {
    @Test
    fun start() {
        BackendStub.addElection("Budget 2027", listOf("Approve", "Reject"))
        launch()
        val out = File("target/start").apply { mkdirs() }
        for ((name, id) in listOf("vote" to R.id.nav_vote, "coins" to R.id.nav_coins,
                "portfolio" to R.id.nav_portfolio, "settings" to R.id.nav_settings)) {
            tab(id)
            repeat(40) { idle(); Thread.sleep(50) }
            val root = activity.window.decorView
            println("== $name: " + texts(root).filter { it.isNotBlank() }.joinToString(" | "))
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("PNGs in " + out.absolutePath)
    }
}
