/*
 * Inflates the registration layout and resolves each view by id at construction. Each of the four
 * inputs comes with a FrameLayout card and a LinearLayout border. Name and mobile each carry a
 * plain icon, while password and MPin each carry an eye toggle. The register test expects focus to
 * swap a border's background and tint its icon, and each toggle to flip its field's visibility.
 */
package mh.matka.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import mh.matka.R

/** View binding of activity_register.xml, as Android's build would generate it. */
class ActivityRegisterBinding private constructor(val root: LinearLayout) {
    val signIn: TextView = root.findViewById(R.id.signIn)
    val etName: EditText = root.findViewById(R.id.etName)
    val etMobile: EditText = root.findViewById(R.id.etMobile)
    val password: EditText = root.findViewById(R.id.password)
    /**
     * The register test fills MPin with "1234" and expects it to reach the backend as user_mpin.
     */
    val MPin: EditText = root.findViewById(R.id.MPin)
    val iconName: ImageView = root.findViewById(R.id.iconName)
    val iconMobile: ImageView = root.findViewById(R.id.iconMobile)
    val iconPasswordToggle: ImageView = root.findViewById(R.id.iconPasswordToggle)
    val iconMPinToggle: ImageView = root.findViewById(R.id.iconMPinToggle)
    val cardName: FrameLayout = root.findViewById(R.id.cardName)
    val cardMobile: FrameLayout = root.findViewById(R.id.cardMobile)
    val cardPassword: FrameLayout = root.findViewById(R.id.cardPassword)
    val cardMPin: FrameLayout = root.findViewById(R.id.cardMPin)
    val borderName: LinearLayout = root.findViewById(R.id.borderName)
    val borderMobile: LinearLayout = root.findViewById(R.id.borderMobile)
    val borderPassword: LinearLayout = root.findViewById(R.id.borderPassword)
    val borderMPin: LinearLayout = root.findViewById(R.id.borderMPin)
    /**
     * The register test clicks this view to submit the form.
     */
    val signUpBt: Button = root.findViewById(R.id.signUpBt)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityRegisterBinding(inflater.inflate(R.layout.activity_register, null, false) as LinearLayout)
    }
}
