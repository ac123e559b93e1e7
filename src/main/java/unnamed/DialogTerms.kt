/*
 * Shows a blocking, full-screen dialog with the app's data-use text, in which two phrases open
 * external pages, and a single button that records acceptance. The constructor builds everything
 * in order: window sizing and system bars, then a SpannableString with click and colour spans,
 * then the button handler. Pressing the button stores a flag through TinyDB, asks for the
 * notification permission on API 33 and up, and dismisses the dialog. Callers create the dialog
 * and call show() themselves.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.cysadex.freevpn.R
import com.cysadex.freevpn.util.TinyDB

class DialogTerms(context: Context) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_terms)

        // The attributes are copied out, set to full width and height with half dimming and no
        // margins, and written back so the window applies them.
        val layoutParams = window?.attributes

        layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams?.height = WindowManager.LayoutParams.MATCH_PARENT

        layoutParams?.dimAmount = 0.5f
        layoutParams?.horizontalMargin = 0f
        layoutParams?.verticalMargin = 0f

        window?.attributes = layoutParams

        // insetsController exists from API 30. Older versions fall back to the deprecated
        // immersive and fullscreen flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.insetsController?.apply {
                hide(WindowInsets.Type.statusBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        window?.setBackgroundDrawable(
            ColorDrawable(
                context.resources.getColor(
                    R.color.bg_transparent_dialogs
                )
            )
        )

        // Back presses and outside taps are ignored, so the button handler below is the only place
        // this code closes the dialog.
        setCancelable(false)
        val updateButton = findViewById<Button>(R.id.update_button)

        val fullText =
            "            It's important that you understand what information this app collects, and how you can control it. We explain it in detail in Our updated Privacy Policy and Terms of service. You can review the key points below. " +
                    "\n \n" +
                    " Why does this app use your data? \n" +
                    " To give you a customized experience, improve our services, understand how users use this app, show ads, and more. \n" +
                    "\n" +
                    "Some examples of data this app collects and uses are:\n" +
                    "\n" +
                    "- Crash logs, Diagnostics\n" +
                    "this app collects Crash logs,Diagnostics, Other app performance data by Firebase Crashlytics SDK to see how many users are using a particular feature, to monitor app health, to diagnose and fix bugs or crashes, or to make future performance improvements.\n\n" +
                    "- Installed Apps\n" +
                    "this app collects Installed apps to allows users to select which of their applications can use the this app Tunnel for internet connectivity.\n" +
                    "\n" +
                    "- Device ID\n" +
                    "this app collects Device ID data by Google Mobile Ads SDK to display or target ads or marketing communications. Widely used in the mobile marketing ecosystem, it enables precise measurement of campaign performance.\n" +
                    "\n" +
                    "- App interactions\n" +
                    "this app collects Information about how a user interacts with the app by Google Analytics SDK. For example, the number of times they visit a page or sections they tap on for make better user experience.\n" +
                    "\n" +
                    "- search history\n" +
                    "The list of apps that the user selects through search on the allowed apps page (for bypassing the tunnel) is saved within the app, so that the user doesn't need to search for the apps again in future.\n" +
                    "\n" +
                    "- VPNService:\n" +
                    "Our app utilizes the VPNService to function as a VPN service, which is central to its core functionality. By employing VPNService, we provide users with secure and private access to online resources, reinforcing their online privacy and security."


        // Make "Terms of service" and "Privacy Policy" clickable, blue links
        val spannableString = SpannableString(fullText)
        // Each phrase gets two spans over the same range. One is a ClickableSpan that calls
        // openTerms or openPolicy, and the other is a ForegroundColorSpan that paints the phrase
        // with R.color.blue.
        val clickableSpanS = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openTerms()
            }
        }
        // The range comes from indexOf, so only the first occurrence is linked. "Terms of service"
        // is 16 characters, so a match starting at index i is covered from i up to i + 16, with
        // the end exclusive.
        spannableString.setSpan(
            clickableSpanS, fullText.indexOf("Terms of service"),
            fullText.indexOf("Terms of service") + "Terms of service".length, 0
        )
        spannableString.setSpan(
            ForegroundColorSpan(context.resources.getColor(R.color.blue)),
            fullText.indexOf("Terms of service"),
            fullText.indexOf("Terms of service") + "Terms of service".length, 0
        )

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openPolicy()
            }
        }

        // "Privacy Policy" is 14 characters long. Its first occurrence, in the opening sentence,
        // is the one that gets both spans.
        spannableString.setSpan(
            clickableSpan, fullText.indexOf("Privacy Policy"),
            fullText.indexOf("Privacy Policy") + "Privacy Policy".length, 0
        )
        spannableString.setSpan(
            ForegroundColorSpan(context.resources.getColor(R.color.blue)),
            fullText.indexOf("Privacy Policy"),
            fullText.indexOf("Privacy Policy") + "Privacy Policy".length, 0
        )

        findViewById<TextView>(R.id.update_description).setText(spannableString)
        // LinkMovementMethod is what turns touches on the ClickableSpans into onClick calls.
        // Without it, the phrases would only be coloured.
        findViewById<TextView>(R.id.update_description).movementMethod =
            LinkMovementMethod.getInstance()


        updateButton.setText(context.resources.getText(R.string.terms_cta))

        updateButton.setOnClickListener {

            // The acceptance flag is written before the version check, so it is stored whichever
            // branch runs.
            TinyDB(context).putBoolean("accept_button_dialog_netro", true)
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that,
            // the dialog just closes. For the request, the context is cast to Activity, and the
            // result is delivered to that activity's onRequestPermissionsResult with request code
            // 101.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(
                    context as Activity,
                    arrayOf(
                        android.Manifest.permission.POST_NOTIFICATIONS,
                    ),
                    101
                )
                dismiss()
            } else {
                dismiss()
            }
        }


    }

    /**
     * Opens the privacy page with an ACTION_VIEW intent and lets the system pick a handler, such
     * as a browser. It is called only from the Privacy Policy span.
     */
    private fun openPolicy() {
        val i = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://policy.example/privacy")
        )
        context.startActivity(i)

    }

    /**
     * Works like openPolicy but opens the terms page. It is called only from the Terms of service
     * span.
     */
    private fun openTerms() {
        val i = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://policy.example/terms")
        )
        context.startActivity(i)
    }
}
