/*
 * Stand-in for the Cloud Functions client and its one callable function, sendFeedback, which cannot
 * be had here: a call stores the function's name and the data it is given in the document store
 * stand-in's "feedback" collection and succeeds; with the store out of reach it fails.
 */
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseFunctions()
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(data: Any): Task<HttpsCallableResult> =
        FirebaseFirestore.getInstance().collection("feedback")
            .add(hashMapOf("function" to name, "data" to data))
            .continueWith { HttpsCallableResult(it.result.id) }
}

class HttpsCallableResult internal constructor(val data: Any?)
