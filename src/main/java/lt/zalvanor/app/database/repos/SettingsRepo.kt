/*
 * Room data access for the Settings table: fetch the first row whose type matches, or insert a
 * row, replacing on key conflict.
 */
package lt.zalvanor.app.database.repos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lt.zalvanor.app.database.models.Setting

@Dao
interface SettingsRepo {
    @Query("SELECT * FROM Settings WHERE type LIKE :type LIMIT 1")
    fun getByType(type: String): Setting?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(setting: Setting)
}
