package mh.matka

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

/** A progress dialog that a screen shows while it waits for the backend. */
class ViewDialog(activity: Activity) {
    private val dialog = Dialog(activity).apply {
        setContentView(ProgressBar(activity))
        setCancelable(false)
    }

    fun showDialog() = dialog.show()

    fun hideDialog() = dialog.dismiss()
}
