/*
 * Starts the app as a phone's launcher would, inside Robolectric with native graphics. After
 * Phone.setUp and the remote config setting, it looks up the package's launcher activity and
 * builds that class through create, start and resume. It then idles the main looper, draws the
 * window's decor view into a PNG and walks the view tree to print the visible text.
 */
package au.gov.brarero.abtc.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches the app as the phone's launcher does, saves target/start-screen.png and
 * prints the texts on screen. Not a test; run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        Phone.setUp()
        System.setProperty("abtc.remoteconfig.file", Phone.REMOTE_CONFIG_FILE)
        val context = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first() throws if the package declares no launcher activity.
        val component = context.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        val intent = Intent(launcher).setClassName(component.packageName, component.name)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.name) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Runs the work posted to the main thread so that the screen has settled before it is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        // createBitmap throws if the decor view has not been laid out and has a width or height of
        // 0.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${component.name}; screen saved to ${png.absolutePath}")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped along with everything under it.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
