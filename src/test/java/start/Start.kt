package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.preference.PreferenceManager
import java.io.File
import java.time.Duration
import net.fenvaro.android.xmlparser.activity.AbstractLaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.PromotionServer
import server.StatisticsServer
import tv.LoopbackTv
import upnp.StreamManager

/**
 * The start (mvn test -Dtest=Start): the app as the launcher starts it. Robolectric creates the
 * manifest's Application, then the MAIN/LAUNCHER activity, which leads on to the main screen; that
 * screen is saved as target/start.png. The stand-in servers and TV run on loopback, and the app's settings
 * point it at them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val statistics = StatisticsServer().apply { start() }
        val promotion = PromotionServer().apply { start() }
        val tv = LoopbackTv("Living room TV")
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("statistics_server", statistics.url).putString("promotion_server", promotion.url).commit()
        StreamManager.searchAddress = tv.searchAddress
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        launcher.setClassName(app, info.name)
        @Suppress("UNCHECKED_CAST")
        val launchClass = Class.forName(info.name) as Class<out Activity>
        val launch = Robolectric.buildActivity(launchClass, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((launch as AbstractLaunchActivity).launchDuration))
        val next = shadowOf(launch).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val mainClass = Class.forName(next.component!!.className) as Class<out Activity>
        val main = Robolectric.buildActivity(mainClass, next).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Application: ${app.javaClass.name}; activities: ${info.name} -> ${main.javaClass.name}; screen saved to $png")
        tv.close()
        promotion.stop()
        statistics.stop()
    }
}
