/*
 * Each time the screen resumes, it first shows the cached "wallet" preference, then posts the
 * stored mobile as user_id through the shared Volley queue. If the reply's "success" is "1",
 * wallet, min_deposite and max_deposite are written in one edit and the label is updated. Any
 * other value toasts the server's msg instead. A network failure and unparseable JSON each get
 * their own toast. Because this runs in onResume, every return to the screen fetches again.
 */
package mh.matka.screen

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.android.volley.toolbox.StringRequest
import mh.matka.Common
import mh.matka.R
import org.json.JSONException
import org.json.JSONObject

/**
 * Home screen: shows the wallet and opens DepositeFund. On resume it loads the wallet and the
 * deposit limits from get_wallet.php into the preferences that DepositeFund reads.
 */
class MainActivity : BaseActivity() {
    private lateinit var cmn: Common
    private lateinit var tvWallet: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        cmn = Common(this)
        tvWallet = findViewById(R.id.tvWallet)
        findViewById<Button>(R.id.btAddFund).setOnClickListener {
            startActivity(Intent(this, DepositeFund::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // The cached value is shown before the network answers, or "0" when nothing is stored yet.
        tvWallet.text = cmn.preference.getString("wallet", "0")
        val strReq = object : StringRequest(Method.POST, Common.baseUrl + "get_wallet.php", { response ->
            cmn.printLog(response)
            try {
                val obj = JSONObject(response)
                // The data object is read before success is checked, so a reply without one ends
                // in the parsing toast even when it reports failure.
                val objData = obj.getJSONObject("data")
                if (obj.optString("success") == "1") {
                    cmn.preference.edit()
                        .putString("wallet", objData.getString("wallet"))
                        .putString("min_deposite", objData.getString("min_deposite"))
                        .putString("max_deposite", objData.getString("max_deposite"))
                        .apply()
                    tvWallet.text = objData.getString("wallet")
                } else {
                    cmn.showToast(objData.optString("msg"))
                }
            } catch (e: JSONException) {
                cmn.showToast("Error parsing response")
            }
        }, {
            cmn.showToast("Check your internet connection")
        }) {
            // The user id sent is the mobile saved at sign-in, or an empty string if none is
            // stored.
            override fun getParams(): Map<String, String> =
                mapOf("user_id" to (cmn.preference.getString("mobile", "") ?: ""))
        }
        Common.requestQueue(applicationContext).add(strReq)
    }
}
