/*
 * Shows the splash layout for one second, then opens MainActivity when the stored "login" flag is
 * "true" and Login otherwise, finishing itself in both cases. MainActivity also receives an
 * "m_pin" extra whenever a non-empty "m_pin" value is stored.
 */
package mh.matka.screen

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import mh.matka.R

class Splash : AppCompatActivity() {

    /**
     * Bound to the main looper so the delayed route runs on the UI thread and can be cancelled in
     * onDestroy.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)
        handler.postDelayed({
            val sp: SharedPreferences =
                getSharedPreferences("kalyanking34", MODE_PRIVATE)
            if (sp.getString("login", "") == "true") {
                val intent = Intent(applicationContext, MainActivity::class.java)
                val mpin = sp.getString("m_pin", "")
                // Covers both a missing key and a stored empty string.
                if(!mpin.isNullOrEmpty()) {
                    intent.putExtra("m_pin", "pin")
                }
                startActivity(intent)
            } else {
                val intent = Intent(applicationContext, Login::class.java)
                startActivity(intent)
            }
            // Finishing keeps Back from returning to the splash.
            finish()
        }, 1000)
    }

    override fun onDestroy() {
        // Leaving before the second is up drops the pending route.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
