/*
 * Room row for one document, with blocks, title and references each stored as a string.
 */
package lt.zalvanor.app.database.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "Documents",
        indices = [Index(value = ["type"], unique = true)])
/**
 * With type as the primary key, each type holds at most one document.
 */
data class Document(@PrimaryKey val type: String, val blocks: String, val title: String, val references: String)
