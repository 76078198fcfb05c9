/*
 * Drives the app from the launcher screen to MainActivity and waits for the home tab's lists to
 * fill. It then prints every visible text and saves a PNG of the screen; native graphics mode
 * makes the drawing produce real pixels.
 */
package com.elmelin.advert

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the launcher screen goes on to the main screen by itself; once the home tab
 * shows the stand-in's data, its texts are printed and a screenshot is written.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        println("backend stand-in: ${server.baseUrl()}")
        start(WelcomeActivity::class.java)
        val main = next(MainActivity::class.java)
        val decor = main.window.decorView
        // Done only when at least two shown lists each hold items; a hidden or empty list keeps
        // the wait going, for up to 20 s.
        waitUntil("the home screen with its data", 20) {
            val lists = views(decor).filterIsInstance<RecyclerView>().filter { it.isShown }
            lists.size >= 2 && lists.all { (it.adapter?.itemCount ?: 0) > 0 }
        }
        // Forces an exact 1080×2280 layout so the view tree fills the bitmap drawn below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 2280)
        println("The main screen shows:")
        views(decor).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
            .forEach { println("  " + it.text) }
        val bitmap = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/main-screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }

    /**
     * Pre-order walk: a parent comes before its children, so texts print in tree order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
