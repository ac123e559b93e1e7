/*
 * Builds a full-screen, title-less confirmation dialog. Its accept button closes the dialog and
 * then runs the caller's callback, while its cancel button only closes it. All setup runs in the
 * constructor, and nothing here calls show(), so callers create the dialog and show it themselves.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import com.cysadex.freevpn.R

class DialogConfrimDisconnect(
    context: Context, callback: () -> Unit
) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_disconnect)

        // The window attributes are edited in place and then assigned back, because the assignment
        // is what applies them. With no window, each step is skipped.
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



        // The dialog is dismissed before the callback runs, so the callback always runs with the
        // dialog already closing.
        findViewById<Button>(R.id.bAccept).setOnClickListener {
            dismiss()
            callback()
        }

        findViewById<Button>(R.id.bCancel).setOnClickListener {
            dismiss()
        }
    }

}
