/*
 * Shows an update prompt filled from an Update object: the title, description, button labels,
 * whether it can be skipped, and where the update button leads. The update button only opens a
 * page and never dismisses the dialog. The cancel button dismisses it and runs the callback only
 * for contexts whose class name contains "splash". Unlike the other dialogs, this one calls show()
 * from its own constructor, and only when the version is above 9.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.cysadex.freevpn.R
import com.cysadex.freevpn.model.Update

class DialogUpdate(
    context: Context, callback: () -> Unit, update: Update
) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_update)

        val layoutParams = window?.attributes

        layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams?.height = WindowManager.LayoutParams.MATCH_PARENT

        layoutParams?.dimAmount = 0.5f
        layoutParams?.horizontalMargin = 0f
        layoutParams?.verticalMargin = 0f

        window?.attributes = layoutParams
        window?.setBackgroundDrawable(
            ColorDrawable(
                context.resources.getColor(
                    R.color.bg_transparent_dialogs
                )
            )
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.insetsController?.apply {
                hide(WindowInsets.Type.statusBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        // When skipping is not allowed, back presses and outside taps cannot close the dialog, and
        // the cancel button is hidden below, so no code here closes it.
        setCancelable(update.canSkip)


        findViewById<TextView>(R.id.update_title).text = update.title
        findViewById<TextView>(R.id.update_description).text = update.content
        val updateButton = findViewById<Button>(R.id.update_button)
        val cancelButton = findViewById<Button>(R.id.cancel_button)

        cancelButton.text = update.skipText
        updateButton.text = update.updateText

        if (update.canSkip) {
            cancelButton.visibility = View.VISIBLE
        } else {
            cancelButton.visibility = View.GONE
        }



        updateButton.setOnClickListener {

            // With islink set, update.link is opened directly. Otherwise the branch below runs,
            // which tries update.action first.
            if (update.islink) {

                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.link)))

            } else {
                // Try the custom action first, fall back to the link
                try {
                    val launchIntent = Intent(Intent.ACTION_VIEW)
                    launchIntent.data = Uri.parse(update.action)
                    context.startActivity(launchIntent)
                } catch (e: Exception) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.link)))
                }
            }
        }

        // The dialog is dismissed first. Because of the class-name test, a context class named
        // SplashActivity runs the callback, while MainActivity only closes the dialog.
        cancelButton.setOnClickListener {
            dismiss()
            // Continue the flow only when shown from a splash screen
            if (context::class.simpleName?.contains("splash", ignoreCase = true) == true)
                callback()
        }

        // version is converted with toInt(). A value of 10 or more shows the dialog, while 9 or
        // less builds it without showing it.
        if (update.version.toInt() > 9) {
            show()
        }

    }

}
