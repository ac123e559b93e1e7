/*
 * Logging and toast helpers shared by the app's activities.
 */
package com.cysadex.freevpn.ui

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    fun iLog(message: String) {
        // The tag is the runtime subclass's simple name, so each screen logs under its own name.
        Log.d(javaClass.simpleName, message)
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
