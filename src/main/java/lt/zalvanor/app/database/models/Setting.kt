/*
 * Room row holding one setting's option string, with type as its unique key.
 */
package lt.zalvanor.app.database.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "Settings",
        indices = [Index(value = ["type"], unique = true)])
data class Setting(@PrimaryKey val type: String, val option: String)
