package mh.matka.screen

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import mh.matka.R

/** Sign-in screen: Register is reached from here, with the typed mobile as the "mobile" extra. */
class Login : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val etMobile = findViewById<EditText>(R.id.etMobile)
        findViewById<Button>(R.id.btRegister).setOnClickListener {
            startActivity(Intent(this, Register::class.java).putExtra("mobile", etMobile.text.toString()))
        }
    }
}
