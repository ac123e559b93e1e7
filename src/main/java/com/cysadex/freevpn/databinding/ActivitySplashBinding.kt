/*
 * Typed view lookups for the splash screen. inflate builds the whole tree from
 * layout/activity_splash and collects its children by id. It then hands the included stepper's
 * root to LayoutSteperBinding.bind, which collects that block's four step images and three line
 * views.
 */
package com.cysadex.freevpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.cysadex.freevpn.R

// View binding of layout/activity_splash, as the generator writes it.
class ActivitySplashBinding private constructor(
    val root: LinearLayout,
    val imageView: ImageView,
    val loadingSplash: ProgressBar,
    val progressTv: TextView,
    val reFetch: Button,
    val retry: LinearLayout,
    val steper: LayoutSteperBinding,
    val tvAnswer: AppCompatTextView,
    val tvQuestion: AppCompatTextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding {
            // Inflated with no parent and not attached, so the caller must set binding.root as its
            // content. The cast fails with ClassCastException if the layout's root is not a
            // LinearLayout.
            val root = inflater.inflate(R.layout.activity_splash, null, false) as LinearLayout
            // Arguments follow the constructor's order. The stepper's children are found by
            // binding the view with id steper, so they are looked up only within that included
            // block.
            return ActivitySplashBinding(
                root,
                root.findViewById(R.id.image_view),
                root.findViewById(R.id.loading_splash),
                root.findViewById(R.id.progress_tv),
                root.findViewById(R.id.re_fetch),
                root.findViewById(R.id.retry),
                LayoutSteperBinding.bind(root.findViewById(R.id.steper)),
                root.findViewById(R.id.tv_answer),
                root.findViewById(R.id.tv_question)
            )
        }
    }
}

// View binding of layout/layout_steper.
class LayoutSteperBinding private constructor(
    val root: LinearLayout,
    val line1: View,
    val line2: View,
    val line3: View,
    val step1: ImageView,
    val step2: ImageView,
    val step3: ImageView,
    val step4: ImageView
) {
    companion object {
        /**
         * Expects the stepper's own root view, which must be a LinearLayout. Searching from it
         * keeps its children apart from views elsewhere that share the same ids.
         */
        fun bind(root: View): LayoutSteperBinding = LayoutSteperBinding(
            root as LinearLayout,
            root.findViewById(R.id.line1),
            root.findViewById(R.id.line2),
            root.findViewById(R.id.line3),
            root.findViewById(R.id.step1),
            root.findViewById(R.id.step2),
            root.findViewById(R.id.step3),
            root.findViewById(R.id.step4)
        )
    }
}
