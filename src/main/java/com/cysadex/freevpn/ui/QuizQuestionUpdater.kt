/*
 * Runnable that steps through quiz entries on a Handler. Each run types one question and then its
 * answer into the activity's views through typeWrite coroutines, then reposts itself. Past the end
 * of the list it reshuffles the shared list and starts over.
 */
package com.cysadex.freevpn.ui

import android.os.Handler

import androidx.lifecycle.lifecycleScope

import java.util.Collections

import kotlinx.coroutines.launch

class QuizQuestionUpdater(
    private var currentIndex: Int,
    private val quizList: MutableList<SplashActivity.Quiz>,
    private val activity: SplashActivity,
    private val handler: Handler
) : Runnable {
    override fun run() {
        if (currentIndex < quizList.size) {
            activity.binding.tvAnswer.text = ""
            val quiz = quizList[currentIndex]
            handler.postDelayed({ activity.lifecycleScope.launch { typeWrite(activity.binding.tvQuestion, quiz.question, 100) } }, 500)
            // The answer starts once the question finishes. For a 20-character question, typing
            // begins at 500 ms and ends at 500 + 20 × 100 = 2500 ms.
            handler.postDelayed({ activity.lifecycleScope.launch { typeWrite(activity.binding.tvAnswer, quiz.answer, 80) } }, quiz.question.length * 100L + 500)
            currentIndex++
            handler.postDelayed(this, 4500 + (quiz.question.length + quiz.answer.length) * 100L)
        } else {
            Collections.shuffle(quizList)
            // Resetting the index after the in-place shuffle restarts from the first entry 4 s
            // later.
            currentIndex = 0
            handler.postDelayed(this, 4000)
        }
    }
}
