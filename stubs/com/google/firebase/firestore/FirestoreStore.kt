/*
 * Stand-in for the Cloud Firestore service, which cannot be had here: a small working document store
 * kept in the JSON file that the system property `firestore.data` names. The file holds the
 * collections by name; each collection maps document ids to {"fields": {...}, "collections": {...}}.
 * Without the file the service counts as out of reach.
 */
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

internal object FirestoreStore {
    private val gson = GsonBuilder()
        .registerTypeAdapter(Timestamp::class.java, JsonSerializer<Timestamp> { timestamp, _, _ ->
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
            format.timeZone = TimeZone.getTimeZone("UTC")
            JsonPrimitive(format.format(timestamp.toDate()))
        })
        .setPrettyPrinting()
        .create()

    private fun file(): File? = System.getProperty("firestore.data")?.let(::File)?.takeIf { it.isFile }

    /** The documents of the collection at path, as id and fields, or null when out of reach. */
    @Synchronized
    fun documents(path: List<String>): List<Pair<String, Map<String, Any?>>>? {
        val root = read() ?: return null
        val collection = collection(root, path, false) ?: return emptyList()
        return collection.entrySet().map { (id, document) -> id to fields(document.asJsonObject) }
    }

    /** The fields of the document at path; null when it is missing, or out of reach (then offline). */
    @Synchronized
    fun document(path: List<String>): Pair<Map<String, Any?>?, Boolean> {
        val root = read() ?: return null to true
        val document = collection(root, path.dropLast(1), false)?.getAsJsonObject(path.last())
        return document?.let(::fields) to false
    }

    /** Writes a new document at path; false when the store is out of reach. */
    @Synchronized
    fun add(path: List<String>, data: Any): Boolean {
        val file = file() ?: return false
        val root = JsonParser.parseString(file.readText()).asJsonObject
        val document = JsonObject()
        document.add("fields", gson.toJsonTree(data))
        collection(root, path.dropLast(1), true)!!.add(path.last(), document)
        file.writeText(gson.toJson(root))
        return true
    }

    private fun read(): JsonObject? = file()?.let { JsonParser.parseString(it.readText()).asJsonObject }

    // Collection names and document ids alternate along the path.
    private fun collection(root: JsonObject, path: List<String>, create: Boolean): JsonObject? {
        var node = root
        path.forEachIndexed { index, name ->
            node = child(node, name, create) ?: return null
            if (index % 2 == 1) node = child(node, "collections", create) ?: return null
        }
        return node
    }

    private fun child(node: JsonObject, name: String, create: Boolean): JsonObject? =
        node.getAsJsonObject(name) ?: if (create) JsonObject().also { node.add(name, it) } else null

    @Suppress("UNCHECKED_CAST")
    private fun fields(document: JsonObject): Map<String, Any?> =
        (document.get("fields")?.let(::value) ?: HashMap<String, Any?>()) as Map<String, Any?>

    // Values come back in the client's types: Long for whole numbers, HashMap and ArrayList.
    private fun value(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element.isJsonObject -> element.asJsonObject.entrySet().associateTo(HashMap()) { (key, item) -> key to value(item) }
        element.isJsonArray -> element.asJsonArray.mapTo(ArrayList()) { value(it) }
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.asJsonPrimitive.isString -> element.asString
        element.asString.any { it in ".eE" } -> element.asDouble
        else -> element.asLong
    }
}
