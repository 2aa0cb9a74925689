package de.selnodor.photomapper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start (README): Android's part is played by Robolectric and the device's by [Device]. It
 * launches the app as Android does, lets it settle, prints the title of each window that shows and
 * draws them all into target/screen.png.
 *
 * `mvn -q test -Dtest=StartApp -Dmedia=sample/media.csv -Dplaces=sample/places.csv -Dlocation=48.85,2.35`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // Each property is optional, and a missing one skips its step.
        System.getProperty("media")?.let { Device.media(File(it).readText()) }
        // Expects "lat,lon". With no comma, it[1] throws.
        System.getProperty("location")?.split(',')?.let { Device.location(it[0].toDouble(), it[1].toDouble()) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Gives posted work time to finish before any window is read.
        Device.settle(3000)

        println("Window: " + activity.findViewById<Toolbar>(R.id.toolbar).title)
        // getShownDialogs also keeps dismissed dialogs, so only those still showing are printed
        // and drawn.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }
        dialogs.forEach { println("Window: " + firstText(it.window!!.decorView)) }
        val screen = File("target/screen.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        screenshot(activity, dialogs.map { it.window!!.decorView }).compress(Bitmap.CompressFormat.PNG, 100, screen.outputStream())
        println("Screenshot: " + screen.absolutePath)
    }

    /**
     * Depth-first: the first visible, non-empty text in the tree, or null when there is none.
     */
    private fun firstText(view: View): CharSequence? = when {
        view is TextView && view.isShown && view.text.isNotEmpty() -> view.text
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstText(view.getChildAt(it)) }
        else -> null
    }

    /** The activity's window with each dialog window over it, centred and dimmed behind. */
    private fun screenshot(activity: Activity, dialogs: List<View>): Bitmap {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        for (dialog in dialogs) {
            // 0x99 is about 60% black. Each dialog dims everything drawn before it, earlier
            // dialogs included.
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            // Centres the dialog. For example, a 900 px dialog on a 1080 px screen starts 90 px
            // from the left.
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
