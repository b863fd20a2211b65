/*
 * Collects a name, mobile number, password and MPin on a sign-up form, posts them to the server's
 * signup endpoint, and on success stores the returned profile in shared preferences before opening
 * MainActivity. onCreate reads an optional "mobile" extra, builds Common, wires the views, then
 * starts an asynchronous Firebase messaging token fetch whose result lands in fireBaseToken. The
 * sign-up button runs field checks and only then calls apicall. Volley reads the form fields and
 * the token through getParams when it builds the body, so a token that has not arrived by then is
 * sent as an empty string.
 */
package mh.matka.screen

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import com.google.firebase.messaging.FirebaseMessaging
import mh.matka.Common
import mh.matka.R
import mh.matka.ViewDialog
import mh.matka.databinding.ActivityRegisterBinding
import mh.matka.models.Quadruple
import org.json.JSONException
import org.json.JSONObject

class Register : BaseActivity() {
    private lateinit var cmn: Common
    /**
     * Prefilled number from the launching intent's "mobile" extra; stays null when the intent
     * carries none.
     */
    private var mobile: String? = null

    private var progressDialog: ViewDialog? = null

    private lateinit var binding: ActivityRegisterBinding

    /**
     * Both visibility flags start false, so the password and MPin fields begin masked and each tap
     * flips the matching flag.
     */
    private var isPasswordVisible = false
    private var isPasswordVisibleMpin = false

    /**
     * Empty until the token task completes; apicall sends whatever value this holds when the
     * request body is built.
     */
    private var fireBaseToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        if (intent != null && null != intent.getStringExtra("mobile")) {
            mobile = intent.getStringExtra("mobile")
        }
        cmn = Common(this)
        initViews()
        getFirebaseToken()
    }

    /**
     * The result arrives asynchronously; a failed task or a null token leaves the empty string, so
     * getParams never gets null here.
     */
    private fun getFirebaseToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    fireBaseToken = token ?: ""
                    Log.d("FCM", "Token: $fireBaseToken")
                } else {
                    Log.w("FCM", "Fetching token failed", task.exception)
                    fireBaseToken = ""
                }
            }
    }

    private fun initViews() {
        val spannable = SpannableString("Sign in")
        // Underlines the whole label, from index 0 to its length.
        spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
        binding.signIn.text = spannable
        binding.signIn.setOnClickListener {
            val intent = Intent(this, Login::class.java)
            startActivity(intent)
        }
        // Same check as in onCreate, so the field is only filled when the extra exists.
        if (intent != null && null != intent.getStringExtra("mobile")) {
            binding.etMobile.setText(mobile)
        }
        // Setup toggle for password
        binding.iconPasswordToggle.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            binding.password.inputType = if (isPasswordVisible)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            else
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

            binding.iconPasswordToggle.setImageResource(
                if (isPasswordVisible) R.drawable.ic_eye else R.drawable.ic_eye_off
            )

            // Move cursor to end
            binding.password.setSelection(binding.password.text?.length ?: 0)
        }

        // Setup toggle for MPin
        binding.iconMPinToggle.setOnClickListener {
            isPasswordVisibleMpin = !isPasswordVisibleMpin
            binding.MPin.inputType = if (isPasswordVisibleMpin)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            else
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

            binding.iconMPinToggle.setImageResource(
                if (isPasswordVisibleMpin) R.drawable.ic_eye else R.drawable.ic_eye_off
            )

            // Move cursor to end
            binding.MPin.setSelection(binding.MPin.text?.length ?: 0)
        }
        // Each Quadruple is destructured as input, card, icon and border, and the card is ignored.
        // On focus the border gets the selected background and the icon turns blue, and on blur
        // both revert. For the password and MPin rows the icon is the visibility toggle itself.
        listOf(
            Quadruple(binding.etName, binding.cardName, binding.iconName, binding.borderName),
            Quadruple(binding.etMobile, binding.cardMobile, binding.iconMobile, binding.borderMobile),
            Quadruple(binding.password, binding.cardPassword, binding.iconPasswordToggle, binding.borderPassword),
            Quadruple(binding.MPin, binding.cardMPin, binding.iconMPinToggle, binding.borderMPin)
        ).forEach { (input, _, icon, border) ->
            input.setOnFocusChangeListener { _, hasFocus ->
                border.setBackgroundResource(
                    if (hasFocus) R.drawable.bg_card_selected else R.drawable.bg_card_normal
                )
                icon.setColorFilter(
                    if (hasFocus) Color.parseColor("#009EF4") else Color.GRAY
                )
            }
        }
        // Checks run top to bottom and stop at the first failure with a toast. For example, a
        // mobile of "98765" has 5 characters and fails the length check. A password of "abc"
        // passes the empty check and then fails the 6-character check.
        binding.signUpBt.setOnClickListener {
            val name = binding.etName.text
            if (name == null || name.isEmpty()) {
                cmn.showToast("Enter Name")
                return@setOnClickListener
            }
            val mob = binding.etMobile.text
            if (mob == null || mob.length < 10) {
                cmn.showToast("Enter Valid Mobile Number")
                return@setOnClickListener
            }
            val password = binding.password.text
            if (password == null || password.isEmpty()) {
                cmn.showToast("Enter Password")
                return@setOnClickListener
            }
            if (password.length < 6) {
                cmn.showToast("Enter Valid Password (6 Char)")
                return@setOnClickListener
            }
            apicall()
        }
    }

    private fun apicall() {
        // Kept in progressDialog so the success and error callbacks can hide it.
        val dialog = ViewDialog(this)
        dialog.showDialog()
        progressDialog = dialog
        val queue = Common.requestQueue(applicationContext)

        val strReq: StringRequest = object : StringRequest(
            Method.POST, Common.baseUrl + "signup.php", { response ->
                progressDialog?.hideDialog()
                cmn.printLog(response)
                try {
                    val obj = JSONObject(response)
                    // Only a "success" value equal to "1", ignoring case, counts as success; a
                    // missing key gives an empty string and goes to the else branch.
                    if (obj.optString("success")
                            .equals("1", ignoreCase = true)
                    ) {
                        // If "data" is absent, objData is null and the name, email, wallet and
                        // userid keys are stored as null. The mobile is taken from the input
                        // field, not from the response.
                        val objData = obj.optJSONObject("data")
                        val sp: SharedPreferences =
                            getSharedPreferences("kalyanking34", MODE_PRIVATE)
                        val editor = sp.edit()
                        editor.putString("mobile", binding.etMobile.text.toString())
                        // Splash reads this "true" flag from the same preference file to skip the
                        // login screen.
                        editor.putString("login", "true")
                        editor.putString("name", objData?.optString("name"))
                        editor.putString("email", objData?.optString("email"))
                        editor.putString("wallet", objData?.optString("wallet"))
                        editor.putString("userid", objData?.optString("user_id"))
                        editor.apply()
                        // A missing or empty "msg" falls back to "Registered".
                        cmn.showToast(objData?.optString("msg")?.ifEmpty { null } ?: "Registered")
                        //Go main screen
                        val intent = Intent(this@Register, MainActivity::class.java)
                        startActivity(intent)
                        // Finishing removes this screen, so Back from MainActivity does not return
                        // to the form.
                        finish()
                    } else {
                        // The failure text comes from data.msg, with a generic message when it is
                        // missing or empty.
                        val objData = obj.optJSONObject("data")
                        val msg = objData?.optString("msg")?.ifEmpty { null }
                            ?: "Something went wrong. Please try again."
                        cmn.showToast(msg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Reached when the response body is not a JSON object.
                    progressDialog?.hideDialog()
                    cmn.showToast("Error parsing response")
                }
            }, { error ->
                error.printStackTrace()
                // Every Volley error, including server error statuses and timeouts, shows the same
                // connection toast.
                progressDialog?.hideDialog()
                Toast.makeText(
                    this@Register,
                    "Check your internet connection", Toast.LENGTH_SHORT
                ).show()
            }) {
            override fun getParams(): Map<String, String> {
                // The token is sent under both "token_id" and "firebase_token", and "user_email"
                // is always empty.
                val params = mapOf(
                    "user_name" to binding.etName.text.toString(),
                    "user_email" to "",
                    "token_id" to fireBaseToken,
                    "user_phone" to binding.etMobile.text.toString(),
                    "user_password" to binding.password.text.toString(),
                    "user_mpin" to binding.MPin.text.toString(),
                    "firebase_token" to fireBaseToken
                )
                return params
            }
        }
        // Initial timeout 0 ms, at most 1 retry, and a backoff multiplier of 1.0.
        strReq.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                1,
                1.0f
            ))
        // Volley runs the request off the main thread and delivers both callbacks on the main
        // thread, so they can touch views and the dialog.
        queue.add(strReq)
    }
}
