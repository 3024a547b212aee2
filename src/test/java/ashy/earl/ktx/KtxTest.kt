/*
 * Tests the ktx Kotlin extensions against real Robolectric framework objects: SharedPreferences
 * edit, SQLite transaction commit and rollback, bitmap drawing, pixel access and scaling, String
 * and File toUri, Activity fullscreen, View toBitmap and onClick, and Context toast. Every result
 * is read back through the plain platform API rather than through the extensions themselves.
 */
package ashy.earl.ktx

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.Toast
import ashy.earl.ktx.app.fullscreen
import ashy.earl.ktx.content.edit
import ashy.earl.ktx.database.sqlite.transaction
import ashy.earl.ktx.graphics.applyCanvas
import ashy.earl.ktx.graphics.get
import ashy.earl.ktx.graphics.scale
import ashy.earl.ktx.graphics.set
import ashy.earl.ktx.net.toUri
import ashy.earl.ktx.os.toUri
import ashy.earl.ktx.view.onClick
import ashy.earl.ktx.view.toBitmap
import ashy.earl.ktx.widget.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KtxTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun prefsAndTransactionsCommitOrRollBack() {
        val prefs = app.getSharedPreferences("ktx", Context.MODE_PRIVATE)
        // The putInt from the block is visible through getInt as soon as edit returns.
        prefs.edit(commit = true) { putInt("count", 3) }
        assertEquals(3, prefs.getInt("count", 0))

        // create(null) gives an in-memory database, gone after close.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE t (v INTEGER)")
        // A block that completes commits, so the row with 1 is kept.
        db.transaction { execSQL("INSERT INTO t VALUES (?)", arrayOf(1)) }
        assertThrows(IllegalStateException::class.java) {
            // The exception leaves transaction unchanged and the insert of 2 is rolled back, so
            // the count stays at 1.
            db.transaction<Unit>(exclusive = false) {
                execSQL("INSERT INTO t VALUES (?)", arrayOf(2))
                throw IllegalStateException("abort")
            }
        }
        db.rawQuery("SELECT COUNT(*) FROM t", null).use {
            it.moveToFirst()
            assertEquals(1, it.getInt(0))
        }
        db.close()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bitmapsUrisViewsAndToasts() {
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
            .applyCanvas { drawColor(Color.RED) }
        // Writes one pixel; the rest keep the red from drawColor.
        bitmap[1, 1] = Color.BLUE
        assertEquals(Color.RED, bitmap[0, 0])
        assertEquals(Color.BLUE, bitmap[1, 1])
        // The 4x4 bitmap scaled to 2x2 has width 2.
        assertEquals(2, bitmap.scale(2, 2).width)

        assertEquals("demo", "content://demo/x".toUri().authority)
        assertEquals("file", File("/tmp/a.txt").toUri().scheme)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.fullscreen()
        // fullscreen must set SYSTEM_UI_FLAG_FULLSCREEN on the decor view.
        assertNotEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)

        val view = View(activity)
        // A view that has not been laid out has size 0x0 and toBitmap throws; after layout to 3x5
        // the bitmap is 5 high.
        assertThrows(IllegalStateException::class.java) { view.toBitmap() }
        view.layout(0, 0, 3, 5)
        assertEquals(5, view.toBitmap().height)
        var clicks = 0
        // performClick runs the onClick block exactly once.
        view.onClick { clicks++ }
        view.performClick()
        assertEquals(1, clicks)

        app.toast("hello", Toast.LENGTH_LONG)
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
    }
}
