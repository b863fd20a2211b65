/*
 * Login, MainActivity and PaymentWebViewActivity extend this open AppCompatActivity subclass
 * unchanged.
 */
package mh.matka.screen

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
