package com.cysadex.freevpn.ui

import androidx.appcompat.widget.AppCompatTextView

import kotlinx.coroutines.delay

// Reveals the text one character at a time, waiting delayMillis before each character
suspend fun typeWrite(view: AppCompatTextView, text: String, delayMillis: Long) {
    // Empty text never touches the view; five characters at 100 ms take 500 ms.
    text.indices.forEach { i ->
        delay(delayMillis)
        view.text = text.take(i + 1)
    }
}
