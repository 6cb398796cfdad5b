/*
 * Room quiz row keyed by id; description may be null, completed and active start false.
 */
package lt.zalvanor.app.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Quiz")
data class Quiz(@PrimaryKey val id: String, val title: String, val description: String?, val questions: String, val completed: Boolean = false, val active: Boolean = false)
