/*
 * Tests the deposit flow against an in-memory backend. Each test seeds a signed-in user with a
 * zero wallet, opens MainActivity, waits for the limits to load, then taps through to
 * DepositeFund. backend.calls records which endpoints were hit and in what order.
 */
package mh.matka

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import mh.matka.screen.DepositeFund
import mh.matka.screen.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Backend
import java.time.Duration

class DepositTest : AppTest() {
    @Before
    fun signedIn() {
        // The first seeded user gets id 1 and a wallet of 0. The mobile used as the key here is
        // the user_id that MainActivity will send.
        backend.users["9876543210"] = Backend.User(1, emptyMap())
        prefs.edit().putString("login", "true").putString("mobile", "9876543210").commit()
    }

    /** MainActivity loads the wallet and limits, then its button opens DepositeFund. */
    private fun openDeposit(): DepositeFund {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // max_deposite is written in the same edit as wallet and min_deposite, so once it exists
        // all three are stored.
        waitFor { prefs.contains("max_deposite") }
        main.findViewById<TextView>(R.id.btAddFund).performClick()
        return started(main, DepositeFund::class.java)
    }

    private fun DepositeFund.amount() = findViewById<EditText>(R.id.etAmount)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Joins the AlertDialog's title and message as "Title: message", so each assertion compares a
     * single string.
     */
    private fun dialogText() = dialog().run {
        findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString() + ": " +
            findViewById<TextView>(android.R.id.message)!!.text
    }

    @Test
    fun mainStoresWalletAndLimitsFromBackend() {
        // The wallet is set on the backend before the fetch, so the value "250" can only have come
        // from get_wallet.php.
        backend.users.getValue("9876543210").wallet = 250
        val deposit = openDeposit()
        // The values 100 and 50000 are the Backend constructor's default minDeposit and
        // maxDeposit.
        assertEquals(listOf("250", "100", "50000"),
            listOf("wallet", "min_deposite", "max_deposite").map { prefs.getString(it, null) })
        assertEquals("250", deposit.findViewById<TextView>(R.id.tvAvailbleBalance).text.toString())
    }

    @Test
    fun addFundChecksAmountThenOpensCheckout() {
        val deposit = openDeposit()
        // Empty, below-minimum and above-maximum amounts must each toast and start nothing. The
        // values 99 and 50001 sit one past each limit.
        for ((amount, toast) in listOf("" to "Enter valid amount", "99" to "Minimum deposit is 100",
            "50001" to "Maximum deposit is 50000")) {
            deposit.amount().setText(amount)
            deposit.findViewById<TextView>(R.id.btAddFund).performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(deposit).nextStartedActivity)

        deposit.findViewById<TextView>(R.id.rs2000).performClick()
        assertEquals("2000", deposit.amount().text.toString())
        deposit.findViewById<TextView>(R.id.btAddFund).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val checkout = shadowOf(deposit).nextStartedActivity
        assertEquals("com.razorpay.CheckoutActivity", checkout.component?.className)
        val options = JSONObject(checkout.getStringExtra("OPTIONS")!!)
        // Razorpay takes the amount in paise, so ₹2000 becomes "200000".
        assertEquals("200000", options.getString("amount"))
        assertEquals("9876543210", options.getJSONObject("prefill").getString("contact"))
        assertEquals("9876543210", options.getJSONObject("notes").getString("user_id"))
    }

    @Test
    fun capturedPaymentIsVerifiedAndCredited() {
        val deposit = openDeposit()
        // Recording pay_1 as captured for ₹500 makes both the debug endpoint and the verify
        // endpoint treat it as paid.
        backend.capture("pay_1", 500)
        deposit.onPaymentSuccess("pay_1")
        // After 4.9 s of simulated time only the wallet fetch has reached the backend.
        // Verification is therefore expected to start only once the next 100 ms brings the total
        // to 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertEquals(listOf("get_wallet.php"), backend.calls)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("Payment Successful: Wallet updated. Amount added: ₹500", dialogText())
        assertEquals(listOf("get_wallet.php", "razorpay_debug_payment.php",
            "razorpay_verify_and_update_wallet_with_history.php"), backend.calls)
        assertEquals(500, backend.users.getValue("9876543210").wallet)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(deposit.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(deposit).nextStartedActivity.component?.className)
    }

    @Test
    fun unpaidOrFailedPaymentShowsFailure() {
        val deposit = openDeposit()
        // pay_unknown was never captured, so the verify endpoint answers "failed" with "Payment
        // not captured" and the wallet stays at 0.
        deposit.onPaymentSuccess("pay_unknown")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("Payment Failed: Payment not captured", dialogText())
        assertEquals(0, backend.users.getValue("9876543210").wallet)

        // A path with no registered context makes the HTTP server answer 404, and the screen is
        // expected to report that as its error code.
        Common.baseUrl = backend.url + "missing/"
        deposit.onPaymentSuccess("pay_unknown")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertTrue(dialogText().startsWith("Payment Failed: Verification failed. Error code: 404"))

        deposit.onPaymentSuccess("")
        assertEquals("Payment Failed: Payment verification failed: Invalid payment ID", dialogText())
        deposit.onPaymentError(0, "Payment cancelled")
        assertEquals("Payment Failed: Payment Failed: Payment cancelled", dialogText())
    }
}
