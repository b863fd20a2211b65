/*
 * Runs a wallet deposit screen: it checks an entered amount against stored minimum and maximum
 * limits, opens a Razorpay checkout for it, and after a successful payment waits five seconds,
 * sends a diagnostic request, then asks the server to verify the payment and credit the wallet.
 * Results come back through the PaymentResultListener callbacks and Volley listeners, and each of
 * those paths ends in a non-cancelable result dialog that returns to MainActivity on success. A
 * UPI intent flow and a hosted order page flow sit alongside it; the UPI result is parsed from a
 * query-style string and reported to add_amount.php with the amount held in paymentAmount. Shared
 * state is the view binding and the Common helper with its preferences, both of which onCreate
 * must set before any click handler or callback runs.
 */
package mh.matka.screen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener

import mh.matka.Common
import mh.matka.ViewDialog
import mh.matka.databinding.ActivityDepositeFundBinding

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements PaymentResultListener so that Razorpay Checkout reports the outcome of co.open back
 * to this activity through onPaymentSuccess or onPaymentError.
 */
class DepositeFund : BaseActivity(), PaymentResultListener {

    /**
     * Assigned in onCreate; every handler reads or writes views through it, so none of them may
     * run before inflation.
     */
    private lateinit var binding: ActivityDepositeFundBinding
    lateinit var cmn: Common
    /**
     * Holds the last amount that passed validation; it stays empty until a valid click, and
     * postDeposit sends it as the "amount" parameter.
     */
    private var paymentAmount: String = ""

    /**
     * Registered as a property initializer so that registration happens before the activity
     * starts, as the Activity Result API requires; payUsingUpi launches it.
     */
    private val upiPaymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            // The UPI app returns its result as a query-style string under the "response" extra; a
            // missing extra and an empty one are treated the same way.
            val response = data?.getStringExtra("response")
            if (!response.isNullOrEmpty()) {
                parseUpiResponse(response)
            } else {
                Toast.makeText(this, "Transaction failed", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Any result code other than RESULT_OK, including the user backing out, is reported as
            // cancelled without looking at the data.
            Toast.makeText(this, "Transaction canceled", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDepositeFundBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        cmn = Common(this)

        // Initialize Razorpay
        Checkout.preload(this)

        // initViews and initTouchEvents need both binding and cmn, so they must come after the two
        // assignments above.
        initViews()
        initTouchEvents()
    }

    private fun initViews() {
        // The limits are stored as strings and default to "0". If both keys are missing, max is 0,
        // so every positive amount is refused as above the maximum, while an entered "0" passes
        // both checks.
        val mindeposit = cmn.preference.getString("min_deposite", "0")!!.toInt()
        val maxdeposit = cmn.preference.getString("max_deposite", "0")!!.toInt()
        cmn.printLog("min deposit: $mindeposit   max deposit: $maxdeposit")

        binding.btAddFund.setOnClickListener {
            val amount = binding.etAmount.text.toString()

            // Checks run in order: empty, below minimum, above maximum. With min 100 and max
            // 10000, "50" shows the minimum toast, "20000" shows the maximum toast and "500"
            // starts payment.
            if (amount.isEmpty()) {
                cmn.showToast("Enter valid amount")
            } else if (amount.toInt() < mindeposit) {
                cmn.showToast("Minimum deposit is $mindeposit")
            } else if (amount.toInt() > maxdeposit) {
                cmn.showToast("Maximum deposit is $maxdeposit")
            } else {
                // Single payment method - directly use Razorpay
                paymentAmount = amount
                showPaymentOptions(amount)
            }
        }
    }

    private fun showPaymentOptions(amount: String) {
        // Directly start Razorpay payment without showing options
        startRazorpayPayment(amount)
    }

    /**
     * Builds the checkout options as JSON and opens Razorpay's own payment screen; the outcome
     * arrives asynchronously in onPaymentSuccess or onPaymentError.
     */
    private fun startRazorpayPayment(amount: String) {
        val activity: Activity = this
        val co = Checkout()
        co.setKeyID(Common.RAZORPAY_KEY_ID)

        try {
            val options = JSONObject()
            options.put("name", "Demo Wallet")
            options.put("description", "Add Funds to Wallet")
            options.put("image", "https://s3.amazonaws.com/rzp-mobile/images/rzp.png")
            options.put("currency", "INR")
            // Razorpay takes the amount in paisa: "250" becomes 250.0 × 100 = 25000, sent as the
            // string "25000". toInt truncates, so a fractional paisa would be dropped.
            options.put("amount", (amount.toDouble() * 100).toInt().toString()) // Convert to paisa

            // Enable payment capture
            options.put("payment_capture", 1)

            val prefill = JSONObject()
            prefill.put("email", "user@example.com")
            // Prefill contact and the user_id note both come from the stored "mobile" preference,
            // with an empty string when it is absent.
            prefill.put("contact", cmn.preference.getString("mobile", "") ?: "")
            options.put("prefill", prefill)

            val notes = JSONObject()
            notes.put("user_id", cmn.preference.getString("mobile", "") ?: "")
            notes.put("transaction_for", "Wallet Recharge")
            options.put("notes", notes)

            // Add retry options
            val retryObj = JSONObject()
            retryObj.put("enabled", true)
            retryObj.put("max_count", 3)
            options.put("retry", retryObj)

            co.open(activity, options)
        } catch (e: Exception) {
            Toast.makeText(activity, "Error in payment: " + e.message, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    // Razorpay callback methods
    override fun onPaymentSuccess(razorpayPaymentID: String?) {
        Log.d("Razorpay", "Payment Success. Payment ID: $razorpayPaymentID")
        if (!razorpayPaymentID.isNullOrEmpty()) {
            verifyPaymentWithServer(razorpayPaymentID)
        } else {
            showPaymentResultDialog(false, "Payment verification failed: Invalid payment ID")
        }
    }

    /**
     * The error description is shown as is; a null description appears as the text "null" in the
     * message.
     */
    override fun onPaymentError(code: Int, description: String?) {
        Log.e("Razorpay", "Payment Error: $code - $description")
        showPaymentResultDialog(false, "Payment Failed: $description")
    }

    /**
     * Show payment result dialog
     */
    private fun showPaymentResultDialog(isSuccess: Boolean, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(if (isSuccess) "Payment Successful" else "Payment Failed")
        builder.setMessage(message)
        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
            if (isSuccess) {
                // Navigate back to main activity
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * The progress dialog opened here is passed down and is hidden only by
     * performNormalVerification's listeners, so it stays visible through the five-second delay and
     * the debug request.
     */
    private fun verifyPaymentWithServer(paymentId: String) {
        val dialog = ViewDialog(this)
        dialog.showDialog()

        // Delay before checking the payment status
        Handler(Looper.getMainLooper()).postDelayed({
            // First, debug the payment status
            debugPaymentStatus(paymentId) { debugSuccess: Boolean ->
                if (debugSuccess) {
                    // If debug shows payment is valid, proceed with normal verification
                    performNormalVerification(paymentId, dialog)
                } else {
                    // If debug fails, still try normal verification
                    performNormalVerification(paymentId, dialog)
                }
            }
        }, 5000) // Wait 5 seconds
    }
    
    /**
     * Debug payment status before verification
     */
    private fun debugPaymentStatus(paymentId: String, callback: (Boolean) -> Unit) {
        val queue = Common.requestQueue(this)
        val url = Common.baseUrl + "razorpay_debug_payment.php"

        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    Log.d("RazorpayDebug", "Debug response: $response")
                    
                    val responseObj = JSONObject(response)
                    val status = responseObj.getString("status")
                    
                    if (status == "debug") {
                        val paymentStatus = responseObj.optString("payment_status", "unknown")
                        // Missing fields fall back to "unknown", false and 0; these values are
                        // only logged.
                        val paymentCaptured = responseObj.optBoolean("payment_captured", false)
                        val httpCode = responseObj.optInt("http_code", 0)
                        
                        Log.d("RazorpayDebug", "Payment status: $paymentStatus, Captured: $paymentCaptured, HTTP code: $httpCode")
                        
                        // Log analysis points
                        if (responseObj.has("analysis")) {
                            val analysis = responseObj.getJSONArray("analysis")
                            for (i in 0 until analysis.length()) {
                                val point = analysis.getString(i)
                                Log.d("RazorpayDebug", "Analysis: $point")
                            }
                        }
                        
                        callback(true)
                    } else {
                        Log.e("RazorpayDebug", "Debug failed: $response")
                        callback(false)
                    }
                } catch (e: JSONException) {
                    Log.e("RazorpayDebug", "Debug response error: ${e.message}")
                    callback(false)
                }
            },
            Response.ErrorListener { error ->
                val errorMsg = if (error.networkResponse != null) {
                    "Error code: ${error.networkResponse.statusCode}"
                } else {
                    "Network error: ${error.message}"
                }
                Log.e("RazorpayDebug", "Debug network error: $errorMsg")
                callback(false)
            }) {
            // Volley form-encodes this map as the POST body; it is read when the request is sent,
            // so the mobile preference is taken at that moment.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["payment_id"] = paymentId
                params["user_id"] = cmn.preference.getString("mobile", "") ?: ""
                return params
            }
        }

        // Set timeout for debug request
        request.retryPolicy = DefaultRetryPolicy(
            15000, // 15 second timeout
            1, // 1 retry
            1.0f
        )

        queue.add(request)
    }
    
    /**
     * Perform normal payment verification
     */
    fun performNormalVerification(paymentId: String, dialog: ViewDialog) {
        val queue = Common.requestQueue(this)
        val url = Common.baseUrl + "razorpay_verify_and_update_wallet_with_history.php"

        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                dialog.hideDialog()
                try {
                    Log.d("Razorpay", "Raw verification response: $response")
                    
                    // Check if response starts with HTML (PHP error)
                    val trimmedResponse = response.trimStart()
                    // A body starting with "<" after leading whitespace is taken as an HTML error
                    // page and is rejected before JSON parsing, which would otherwise throw.
                    if (trimmedResponse.startsWith("<")) {
                        Log.e("Razorpay", "Server returned HTML instead of JSON: $response")
                        showPaymentResultDialog(false, "Server error occurred. Please contact support.")
                        return@Listener
                    }
                    
                    val responseObj = JSONObject(response)
                    val status = responseObj.getString("status")

                    if (status == "success") {
                        val message = responseObj.optString("message", "Payment successful")
                        val amountAdded = responseObj.optString("amount_added", "0")
                        showPaymentResultDialog(true, "$message Amount added: ₹$amountAdded")
                        binding.etAmount.setText("") // Clear the field
                        // Calling onResume copies the stored "wallet" preference into the balance
                        // label again.
                        onResume() // Refresh wallet
                    } else {
                        val message = responseObj.optString("message", "Payment verification failed")
                        showPaymentResultDialog(false, message)
                    }
                } catch (e: JSONException) {
                    dialog.hideDialog()
                    Log.e("Razorpay", "Verification response error: ${e.message}")
                    Log.e("Razorpay", "Response content: $response")
                    showPaymentResultDialog(false, "Verification response error. Please contact support.")
                }
            },
            Response.ErrorListener { error ->
                dialog.hideDialog()
                // The message is chosen in this order: a JSON "message" from the error body, then
                // the raw body, then just the status code; it falls back to error.message when
                // there is no HTTP response at all.
                val errorMsg = if (error.networkResponse != null) {
                    val statusCode = error.networkResponse.statusCode
                    val errorData = error.networkResponse.data
                    if (errorData != null) {
                        try {
                            val errorResponse = String(errorData, Charsets.UTF_8)
                            Log.e("Razorpay", "Server error response: $errorResponse")
                            
                            // Try to parse as JSON to get better error message
                            try {
                                val errorJson = JSONObject(errorResponse)
                                val serverMessage = errorJson.optString("message", "Unknown error")
                                "Verification failed. Error code: $statusCode, Message: $serverMessage"
                            } catch (e: JSONException) {
                                "Verification failed. Error code: $statusCode, Response: $errorResponse"
                            }
                        } catch (e: Exception) {
                            "Verification failed. Error code: $statusCode"
                        }
                    } else {
                        "No response data. Error code: $statusCode"
                    }
                } else {
                    "Network error during verification: ${error.message}"
                }
                Log.e("Razorpay", "Verification network error: $errorMsg")
                showPaymentResultDialog(false, errorMsg)
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                val userId = cmn.preference.getString("mobile", "") ?: ""
                params["payment_id"] = paymentId
                params["user_id"] = userId
                Log.d("Razorpay", "Sending verification params: payment_id=$paymentId, user_id=$userId")
                return params
            }
        }

        // Set timeout for verification request
        request.retryPolicy = DefaultRetryPolicy(
            15000, // 15 second timeout
            1, // 1 retry
            1.0f
        )

        queue.add(request)
    }

    private fun payUsingUpi(amount: String) {
        try {
            val upi = cmn.preference.getString("upi_google", "") ?: ""
            val name = cmn.preference.getString("upi_name", "") ?: ""
            Log.e("TAG", "payUsingUpi: $name")
            val uri = Uri.parse("upi://pay").buildUpon()
                .appendQueryParameter("pa", upi)
                .appendQueryParameter("pn", name)
                .appendQueryParameter("tn", "PAY With")
                .appendQueryParameter("am", amount)
                .appendQueryParameter("cu", "INR")
                .build()

            val upiPayIntent = Intent(Intent.ACTION_VIEW, uri)
            upiPaymentLauncher.launch(upiPayIntent)
        } catch (e: Exception) {
            cmn.showToast("NO UPI IN MOBILE")
        }
    }

    /**
     * Concatenates "ORDER", the current epoch milliseconds and a random four-digit number; with
     * millis 123456 and random 4821 the result is "ORDER1234564821".
     */
    private fun generateRandomOrderId(): String {
        return "ORDER" + System.currentTimeMillis() + (1000..9999).random()
    }

    /**
     * Posts an order to a payment gateway and, when the reply has status true and a non-empty
     * result.payment_url, opens that URL in PaymentWebViewActivity; otherwise the server message
     * or "Unknown error" is toasted.
     */
    private fun createOrderApi(
        customerMobile: String,
        customerName: String,
        userToken: String,
        amount: Float,
        orderId: String,
        redirectUrl: String,
        remark1: String,
        remark2: String
    ) {
        val url = "https://pay0.shop/api/create-order"

        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener<String> { response ->
                Log.e("TAG", "createOrderApi Response: $response")
                try {
                    val jsonObject = JSONObject(response)
                    val status = jsonObject.optBoolean("status", false)
                    val message = jsonObject.optString("message", "Unknown error")
                    val resultObject = jsonObject.optJSONObject("result")
                    val redirectUrlFromApi = resultObject?.optString("payment_url", "") ?: ""
                    if (status && redirectUrlFromApi.isNotEmpty()) {
                        // Open payment webpage in app
                        val payAmount = String.format("%.2f", amount)
                        openPaymentPage(redirectUrlFromApi, orderId, userToken, payAmount)
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Invalid server response", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                val errorMessage = if (error.networkResponse != null) {
                    // Here error.networkResponse.data is decoded as UTF-8 and shown in a long
                    // toast together with the HTTP status code.
                    val errorBody = String(error.networkResponse.data, Charsets.UTF_8)
                    "Error Code: ${error.networkResponse.statusCode} \nResponse: $errorBody"
                } else {
                    "Error: ${error.message}"
                }
                Log.e("TAG", errorMessage)
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
            }) {

            override fun getParams(): MutableMap<String, String> {
                return hashMapOf(
                    "customer_mobile" to customerMobile,
                    "user_token" to userToken,
                    "amount" to amount.toString(),
                    "order_id" to orderId,
                    "redirect_url" to redirectUrl,
                    "remark1" to remark1,
                    "remark2" to remark2
                )
            }

            override fun getHeaders(): MutableMap<String, String> {
                return hashMapOf("RT-UPI-KEY" to "YOUR_API_KEY")
            }
        }

        val queue = Common.requestQueue(this)
        queue.add(stringRequest)
    }

    /**
     * Passes the gateway URL and order details as extras; PaymentWebViewActivity reads them under
     * these exact keys.
     */
    private fun openPaymentPage(redirectUrl: String, orderId: String, userToken: String, amount: String) {
        val intent = Intent(this, PaymentWebViewActivity::class.java).apply {
            putExtra("payment_url", redirectUrl)
            putExtra("order_id", orderId)
            putExtra("user_token", userToken)
            putExtra("amount", amount)
        }
        startActivity(intent)
    }

    private fun parseUpiResponse(response: String) {
        Log.e("TAG", "parseUpiResponse: $response")
        // Pairs without a "=" are skipped
        val responseData = response.split("&").mapNotNull {
            val parts = it.split("=", limit = 2)
            if (parts.size == 2) parts[0] to parts[1] else null
        }.toMap()
        // The key lookup is case-sensitive, so only "Status" matches; a missing key counts as
        // FAILURE, while the value comparison ignores case.
        val status = responseData["Status"] ?: "FAILURE"
        Log.e("TAG", "Transaction Status: $status")
        if (status.equals("SUCCESS", ignoreCase = true)) {
            Toast.makeText(this, "Transaction successful", Toast.LENGTH_SHORT).show()
            postDeposit()
        } else {
            Toast.makeText(this, "Transaction failed", Toast.LENGTH_SHORT).show()
        }
    }

    private fun initTouchEvents() {
        binding.backBt.setOnClickListener { finish() }

        // Each preset button writes its amount into the input field; rsOther writes an empty
        // string so the user can type a value. Presets are still checked against the limits when
        // Add Fund is pressed.
        val amounts = listOf(
            binding.rs300 to "300",
            binding.rs500 to "500",
            binding.rs1000 to "1000",
            binding.rs2000 to "2000",
            binding.rs5000 to "5000",
            binding.rs10000 to "10000",
            binding.rs20000 to "20000",
            binding.rsOther to ""
        )

        for ((view, amount) in amounts) {
            view.setOnClickListener {
                binding.etAmount.setText(amount)
            }
        }
    }

    /**
     * Reports a UPI deposit to add_amount.php using paymentAmount and the stored mobile number. A
     * "success" of "1" shows "msg" and clears the field; otherwise data.msg, or "Failed", is
     * toasted.
     */
    private fun postDeposit() {
        val dialog = ViewDialog(this)
        dialog.showDialog()

        // Uses the application context for the request queue, unlike the other requests, which
        // pass the activity.
        val queue = Common.requestQueue(applicationContext)
        val url = Common.baseUrl + "add_amount.php"

        val stringRequest = object : StringRequest(Method.POST, url,
            { response: String? ->
                dialog.hideDialog()
                try {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.getString("success") == "1") {
                        cmn.showToast(jsonObject.optString("msg"))
                        binding.etAmount.setText("")
                    } else {
                        cmn.showToast(jsonObject.optJSONObject("data")?.optString("msg") ?: "Failed")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            {
                dialog.hideDialog()
                Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show()
            }) {

            override fun getParams(): MutableMap<String, String> {
                return hashMapOf(
                    "phone_number" to (cmn.preference.getString("mobile", "") ?: ""),
                    "amount" to paymentAmount,
                    "trans_detail" to (cmn.preference.getString("mobile", "") ?: "")
                )
            }
        }

        // With an initial timeout of 0 the backoff adds 0 × 1.0 on retry, so both attempts use a 0
        // ms timeout value.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            0,
            1,
            1.0f
        )

        queue.add(stringRequest)
    }

    /**
     * Shows the stored wallet balance, defaulting to "0", each time the screen comes to the front,
     * and also when performNormalVerification calls onResume directly.
     */
    override fun onResume() {
        super.onResume()
        binding.tvAvailbleBalance.text = cmn.preference.getString("wallet", "0")
    }
}
