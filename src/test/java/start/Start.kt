/*
 * Runs the whole first launch as one test. It starts the statistics and promotion servers and a
 * loopback TV, then writes their addresses into the default preferences and StreamManager before
 * any activity exists. It resolves the launcher activity from the package manager instead of
 * naming it and advances the main looper by that activity's launchDuration. It then builds the
 * activity the launcher started from that very intent and makes it visible. Clicks and a simulated
 * grant follow, the decor view is written out as a PNG, and the servers and TV are shut down last.
 */
package start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.fenvaro.screen.ui.R
import java.io.File
import java.time.Duration
import net.fenvaro.android.xmlparser.activity.AbstractLaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.PromotionServer
import server.StatisticsServer
import tv.LoopbackTv
import upnp.StreamManager

/**
 * The start (mvn test -Dtest=Start): the app as the launcher starts it. Robolectric creates the
 * manifest's Application, then the MAIN/LAUNCHER activity, which leads on to the main screen; there
 * the first-run user dismisses the tip and allows storage, and the screen is saved as target/start.png. The stand-in servers and TV run on loopback, and the app's settings
 * point it at them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val statistics = StatisticsServer().apply { start() }
        val promotion = PromotionServer().apply { start() }
        val tv = LoopbackTv("Living room TV")
        // commit writes synchronously, so both addresses are stored before the launch activity is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("statistics_server", statistics.url).putString("promotion_server", promotion.url).commit()
        StreamManager.searchAddress = tv.searchAddress
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws NoSuchElementException if the manifest declares no MAIN/LAUNCHER activity
        // in this package.
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        // Setting the class name makes the intent explicit, as the one the launcher sends.
        launcher.setClassName(app, info.name)
        @Suppress("UNCHECKED_CAST")
        val launchClass = Class.forName(info.name) as Class<out Activity>
        val launch = Robolectric.buildActivity(launchClass, launcher).setup().get()
        // Advancing the clock by launchDuration lets the launch activity's delayed work run. The
        // cast throws ClassCastException if the launcher activity is not an
        // AbstractLaunchActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((launch as AbstractLaunchActivity).launchDuration))
        // This is the intent the launch activity started; if it started none, the !! below throws.
        val next = shadowOf(launch).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val mainClass = Class.forName(next.component!!.className) as Class<out Activity>
        // visible() attaches the window, so the views get a size and can be drawn.
        val main = Robolectric.buildActivity(mainClass, next).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The first-run user: OK on the tip, Allow on the storage prompt, and the system grants it.
        main.findViewById<View>(R.id.tvMainGuideOkCover).performClick()
        main.findViewById<View>(R.id.tvRequestStoragePermissionOk).performClick()
        // Robolectric records the permission request but neither grants it nor answers it, so the
        // test grants the permissions and delivers the result itself.
        val asked = shadowOf(main).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // One second of main looper time lets the work posted and delayed after the grant run
        // before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = main.window.decorView
        // createBitmap throws on a zero width or height, so a view that was never laid out still
        // gets a 1 by 1 bitmap.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the JVM's working directory, and outputStream throws
        // FileNotFoundException if target does not exist there.
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Application: ${app.javaClass.name}; activities: ${info.name} -> ${main.javaClass.name}; screen saved to $png")
        tv.close()
        promotion.stop()
        statistics.stop()
    }
}
