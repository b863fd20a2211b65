/*
 * Tests the registration screen: the hand-off from Login, what a successful sign-up stores and
 * posts, a server refusal, an unreachable server, the local form checks, and the focus and
 * eye-icon styling. Each test talks to a fresh in-memory backend set up by AppTest. That backend's
 * users map also records the form that was posted.
 */
package mh.matka

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.firebase.FirebaseApp
import mh.matka.screen.Login
import mh.matka.screen.MainActivity
import mh.matka.screen.Register
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Backend

class RegisterTest : AppTest() {
    /** What FirebaseInitProvider does on a device: Robolectric installs no providers. */
    @Before
    fun initFirebase() {
        // Clearing first drops any app left by an earlier test in the same process, so every test
        // starts with a freshly initialised default app.
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    }

    private fun register() = Robolectric.buildActivity(Register::class.java).setup().get()

    /**
     * Fills all four fields. The MPin is always "1234", so only name, mobile and password vary
     * between cases.
     */
    private fun Register.fill(name: String, mobile: String, password: String) {
        findViewById<EditText>(R.id.etName).setText(name)
        findViewById<EditText>(R.id.etMobile).setText(mobile)
        findViewById<EditText>(R.id.password).setText(password)
        findViewById<EditText>(R.id.MPin).setText("1234")
    }

    private fun Register.signUp(): Boolean = findViewById<android.view.View>(R.id.signUpBt).performClick()

    @Test
    fun signUpFromLoginSavesSessionAndOpensMain() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<EditText>(R.id.etMobile).setText("9876543210")
        login.findViewById<android.view.View>(R.id.btRegister).performClick()
        val register = started(login, Register::class.java)
        // Register is expected to prefill the mobile from Login's "mobile" extra.
        assertEquals("9876543210", register.findViewById<EditText>(R.id.etMobile).text.toString())

        register.fill("Asha", "9876543210", "secret1")
        register.signUp()
        // Finishing marks the end of the signup round trip, so the assertions that follow run only
        // after the response was handled.
        waitFor { register.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(register).nextStartedActivity.component?.className)
        assertEquals("Registered successfully", ShadowToast.getTextOfLatestToast())
        assertEquals("true", prefs.getString("login", null))
        assertEquals("9876543210", prefs.getString("mobile", null))
        assertEquals("Asha", prefs.getString("name", null))
        // The values "0" and "1" come from the backend's reply. The first user's id is users.size
        // + 1, which gives 0 + 1 = 1.
        assertEquals("0", prefs.getString("wallet", null))
        assertEquals("1", prefs.getString("userid", null))
        val form = backend.users.getValue("9876543210").form
        // In this environment, token_id and firebase_token are expected to be posted as empty
        // strings.
        assertEquals(listOf("Asha", "secret1", "1234", "", ""),
            listOf("user_name", "user_password", "user_mpin", "token_id", "firebase_token").map(form::getValue))
    }

    @Test
    fun refusalShowsServerMessageAndStays() {
        // Seeding this mobile makes signup.php answer success "0" with the refusal message. The
        // screen must then toast it, stay open and store no login.
        backend.users["9876543210"] = Backend.User(1, emptyMap())
        val register = register()
        register.fill("Asha", "9876543210", "secret1")
        register.signUp()
        waitFor { ShadowToast.getTextOfLatestToast() == "Mobile number already registered" }
        assertFalse(register.isFinishing)
        assertNull(prefs.getString("login", null))
    }

    @Test
    fun noServerToastsConnection() {
        // Nothing is expected to listen on localhost port 9, so the request fails and Volley's
        // error listener produces the connection toast.
        Common.baseUrl = "http://localhost:9/"
        val register = register()
        register.fill("Asha", "9876543210", "secret1")
        register.signUp()
        waitFor { ShadowToast.getTextOfLatestToast() == "Check your internet connection" }
    }

    @Test
    fun formChecksShowOneToastEachAndSendNothing() {
        val register = register()
        // Each case keeps the fields before it valid and breaks one rule: an empty name, a 5-digit
        // mobile, an empty password, and a 5-character password against the 6-character minimum.
        for ((fields, toast) in listOf(
            listOf("", "9876543210", "secret1") to "Enter Name",
            listOf("Asha", "98765", "secret1") to "Enter Valid Mobile Number",
            listOf("Asha", "9876543210", "") to "Enter Password",
            listOf("Asha", "9876543210", "12345") to "Enter Valid Password (6 Char)",
        )) {
            register.fill(fields[0], fields[1], fields[2])
            register.signUp()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // Exactly four toasts and no dialog show that each invalid form stops at one message
        // before any dialog opens.
        assertEquals(4, ShadowToast.shownToastCount())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun eyeIconsToggleInputAndFocusMarksField() {
        val register = register()
        for ((field, toggle) in listOf(R.id.password to R.id.iconPasswordToggle, R.id.MPin to R.id.iconMPinToggle)) {
            val input = register.findViewById<EditText>(field)
            val icon = register.findViewById<ImageView>(toggle)
            // Each tap alternates the field: the first shows plain text with ic_eye, and the
            // second masks it again with ic_eye_off.
            for ((variation, drawable) in listOf(
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD to R.drawable.ic_eye,
                InputType.TYPE_TEXT_VARIATION_PASSWORD to R.drawable.ic_eye_off,
            )) {
                icon.performClick()
                assertEquals(InputType.TYPE_CLASS_TEXT or variation, input.inputType)
                assertEquals(drawable, shadowOf(icon.drawable).createdFromResId)
            }
        }

        val name = register.findViewById<EditText>(R.id.etName)
        val border = register.findViewById<LinearLayout>(R.id.borderName)
        val icon = register.findViewById<ImageView>(R.id.iconName)
        // Focus swaps the field's border to bg_card_selected and tints its icon #009EF4. Moving
        // focus away restores bg_card_normal and a gray tint.
        name.requestFocus()
        assertEquals(R.drawable.bg_card_selected, shadowOf(border.background).createdFromResId)
        assertEquals(PorterDuffColorFilter(Color.parseColor("#009EF4"), PorterDuff.Mode.SRC_ATOP), icon.colorFilter)
        register.findViewById<EditText>(R.id.etMobile).requestFocus()
        assertEquals(R.drawable.bg_card_normal, shadowOf(border.background).createdFromResId)
        assertEquals(PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP), icon.colorFilter)
    }
}
