// Stand-in for Firebase Cloud Messaging (no push servers here): it keeps the subscribed topics in a set.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    val topics = mutableSetOf<String>()

    companion object {
        private val instance = FirebaseMessaging()
        fun getInstance(): FirebaseMessaging = instance
    }

    /**
     * Only records the topic; Firebase subscribes through its servers and returns a Task.
     */
    fun subscribeToTopic(topic: String) {
        topics.add(topic)
    }

    fun unsubscribeFromTopic(topic: String) {
        topics.remove(topic)
    }
}
