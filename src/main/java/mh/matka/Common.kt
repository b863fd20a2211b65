package mh.matka

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/** Helpers that every screen shares: the app's preferences, request queue, toasts and log lines. */
class Common(private val activity: Activity) {
    /** The preferences file that Splash, Register and DepositeFund read and write. */
    val preference: SharedPreferences = activity.getSharedPreferences("kalyanking34", Context.MODE_PRIVATE)

    fun showToast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    fun printLog(msg: String) {
        Log.d("matka", msg)
    }

    companion object {
        /** The backend's address: by default the stand-in in stubs/ on this machine. */
        var baseUrl = "http://localhost:8080/"

        /** Placeholder: the merchant puts the key id of their own Razorpay account here. */
        var RAZORPAY_KEY_ID = "rzp_test_REPLACE_WITH_YOUR_KEY_ID"

        private var queue: RequestQueue? = null

        /** The app's one request queue, so Volley's dispatcher threads start only once. */
        fun requestQueue(context: Context): RequestQueue =
            queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
    }
}
