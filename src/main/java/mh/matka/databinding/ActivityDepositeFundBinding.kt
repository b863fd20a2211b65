/*
 * Inflates the deposit layout and looks up every view by id once, when the binding is built, so a
 * screen reads typed fields instead of calling findViewById itself. The root is cast to
 * LinearLayout, so inflate throws ClassCastException if the layout's root element is of another
 * type.
 */
package mh.matka.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import mh.matka.R

/** View binding of activity_deposite_fund.xml, as Android's build would generate it. */
class ActivityDepositeFundBinding private constructor(val root: LinearLayout) {
    val backBt: TextView = root.findViewById(R.id.backBt)
    val tvAvailbleBalance: TextView = root.findViewById(R.id.tvAvailbleBalance)
    val etAmount: EditText = root.findViewById(R.id.etAmount)
    /**
     * These are the fixed-amount shortcuts; the deposit test expects a tap on rs2000 to put "2000"
     * into etAmount.
     */
    val rs300: TextView = root.findViewById(R.id.rs300)
    val rs500: TextView = root.findViewById(R.id.rs500)
    val rs1000: TextView = root.findViewById(R.id.rs1000)
    val rs2000: TextView = root.findViewById(R.id.rs2000)
    val rs5000: TextView = root.findViewById(R.id.rs5000)
    val rs10000: TextView = root.findViewById(R.id.rs10000)
    val rs20000: TextView = root.findViewById(R.id.rs20000)
    val rsOther: TextView = root.findViewById(R.id.rsOther)
    val btAddFund: Button = root.findViewById(R.id.btAddFund)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityDepositeFundBinding(inflater.inflate(R.layout.activity_deposite_fund, null, false) as LinearLayout)
    }
}
