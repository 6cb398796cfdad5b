/*
 * Room row storing one menu's items as a single string, keyed by its type.
 */
package lt.zalvanor.app.database.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "MenuItems",
        indices = [Index(value = ["type"], unique = true)])
data class MenuItems(@PrimaryKey val type: String, val items: String)
