// Stand-in for Firebase: the served SDK works only through Google Play services and the push
// servers, neither of which exists here. initializeApp always gives an app.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        /**
         * Always an app here; Firebase gives null when the resources hold no default options.
         */
        fun initializeApp(context: Context): FirebaseApp? = FirebaseApp()
    }
}
