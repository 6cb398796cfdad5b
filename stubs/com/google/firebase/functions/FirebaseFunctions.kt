/*
 * Stand-in for the Cloud Functions client and its callable functions, which cannot be had here: a
 * call stores the data it is given in the document store stand-in, in a collection named after
 * the function's purpose ("feedback"), and succeeds; with the store out of reach it fails.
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
