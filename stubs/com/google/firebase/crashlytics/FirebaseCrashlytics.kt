// Stand-in for Firebase Crashlytics (Google's servers can't be had): log lines are kept in memory
// for the process and sent nowhere.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    private val logs: MutableList<String> = mutableListOf()

    fun log(message: String) {
        synchronized(logs) {
            logs.add(message)
        }
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
