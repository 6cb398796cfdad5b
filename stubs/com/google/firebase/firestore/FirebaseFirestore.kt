/*
 * Stand-in for the Cloud Firestore client: collections, documents and queries answered from
 * FirestoreStore. Out of reach, it answers as the offline client does: empty results and missing
 * documents, both marked from cache, and failed writes.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.UUID

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = CollectionReference(listOf(collectionPath))

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query internal constructor(
    internal val path: List<String>,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orderField: String? = null
) {
    fun whereEqualTo(field: String, value: Any?) = Query(path, filters + { it[field] == value }, orderField)

    // As the service does, documents without the field are left out.
    fun orderBy(field: String) = Query(path, filters + { it.containsKey(field) }, field)

    /**
     * The task is already complete when returned, unlike the real client's query, which completes
     * later.
     */
    fun get(): Task<QuerySnapshot> {
        val documents = FirestoreStore.documents(path)
            ?: return Tasks.forResult(QuerySnapshot(emptyList(), SnapshotMetadata(true)))
        var matching = documents.filter { (_, fields) -> filters.all { it(fields) } }
        orderField?.let { field -> matching = matching.sortedWith { a, b -> compare(a.second[field], b.second[field]) } }
        val snapshots = matching.map { (id, fields) ->
            QueryDocumentSnapshot(DocumentReference(path + id), fields, SnapshotMetadata(false))
        }
        return Tasks.forResult(QuerySnapshot(snapshots, SnapshotMetadata(false)))
    }

    @Suppress("UNCHECKED_CAST")
    private fun compare(a: Any?, b: Any?): Int =
        if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble())
        else compareValues(a as Comparable<Any>?, b as Comparable<Any>?)
}

class CollectionReference internal constructor(path: List<String>) : Query(path) {
    fun document(documentPath: String) = DocumentReference(path + documentPath)

    fun add(data: Any): Task<DocumentReference> {
        // The id is 20 hex characters taken from a UUID, while the real client's automatic ids use
        // upper- and lower-case letters and digits.
        val reference = document(UUID.randomUUID().toString().replace("-", "").take(20))
        return if (FirestoreStore.add(reference.path, data)) Tasks.forResult(reference)
        else Tasks.forException(IOException("Firestore is out of reach"))
    }
}

class DocumentReference internal constructor(internal val path: List<String>) {
    val id: String get() = path.last()

    fun collection(collectionPath: String) = CollectionReference(path + collectionPath)

    fun get(): Task<DocumentSnapshot> {
        val (fields, offline) = FirestoreStore.document(path)
        return Tasks.forResult(DocumentSnapshot(this, fields, SnapshotMetadata(offline)))
    }
}

class SnapshotMetadata internal constructor(val isFromCache: Boolean)

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    open val data: Map<String, Any?>?,
    val metadata: SnapshotMetadata
) {
    val id: String get() = reference.id

    fun exists() = data != null

    fun get(field: String): Any? = data?.get(field)
}

class QueryDocumentSnapshot internal constructor(
    reference: DocumentReference,
    override val data: Map<String, Any?>,
    metadata: SnapshotMetadata
) : DocumentSnapshot(reference, data, metadata)

class QuerySnapshot internal constructor(
    private val snapshots: List<QueryDocumentSnapshot>,
    val metadata: SnapshotMetadata
) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = snapshots

    val isEmpty: Boolean get() = snapshots.isEmpty()

    override fun iterator() = snapshots.iterator()
}
