/*
 * Room data access for the Documents table: read all rows, look one up by type, or insert rows.
 */
package lt.zalvanor.app.database.repos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lt.zalvanor.app.database.models.Document

@Dao
interface DocumentRepo {
    @Query(value = "SELECT * FROM Documents")
    fun getAll(): List<Document>

    /**
     * LIKE matches ASCII case-insensitively in SQLite; null when no row matches.
     */
    @Query("SELECT * FROM Documents WHERE type LIKE :type LIMIT 1")
    fun getByType(type: String): Document?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(document: Document)

    /**
     * Inserts the whole list, replacing rows on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(documents: ArrayList<Document>)

}
