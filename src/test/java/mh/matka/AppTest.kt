package mh.matka

import android.app.Activity
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/** Runs each test against a fresh backend stand-in that Common.baseUrl points at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("kalyanking34", 0)

    @Before
    fun startBackend() {
        backend = Backend()
        Common.baseUrl = backend.url
    }

    @After
    fun stopBackend() = backend.stop()

    /** Volley answers on the main looper: idle it until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Checks that [from] started [cls] and starts it as the system would. */
    fun <T : Activity> started(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}
