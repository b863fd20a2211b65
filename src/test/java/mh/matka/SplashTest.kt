/*
 * Checks where Splash routes. With no "login" preference it opens Login. With login set to "true"
 * it opens MainActivity, adding an "m_pin" extra of "pin" only when an m_pin preference is stored.
 */
package mh.matka

import android.os.Looper
import mh.matka.screen.Login
import mh.matka.screen.MainActivity
import mh.matka.screen.Splash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SplashTest : AppTest() {
    private fun route(): android.content.Intent {
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        assertFalse(splash.isFinishing)
        // Splash stays open at first and finishes within one second of simulated time, so route
        // returns the one activity it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun noSessionOpensLogin() {
        assertEquals(Login::class.java.name, route().component?.className)
    }

    @Test
    fun sessionOpensMainWithPinFlagOnlyWhenPinStored() {
        prefs.edit().putString("login", "true").commit()
        val intent = route()
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertFalse(intent.hasExtra("m_pin"))
        // Storing a PIN between the two routes shows that each new Splash reads the preferences
        // again.
        prefs.edit().putString("m_pin", "1234").commit()
        assertEquals("pin", route().getStringExtra("m_pin"))
    }
}
