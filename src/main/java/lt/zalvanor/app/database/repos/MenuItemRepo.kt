/*
 * Room data access for the MenuItems table: look up a row by type, directly or as LiveData, and
 * insert with replace.
 */
package lt.zalvanor.app.database.repos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lt.zalvanor.app.database.models.MenuItems

@Dao
interface MenuItemRepo {
    /**
     * Blocks the calling thread; getByTypeLive issues the same query but keeps reporting later
     * changes.
     */
    @Query("SELECT * FROM MenuItems WHERE type LIKE :type LIMIT 1")
    fun getByType(type: String): MenuItems?

    @Query("SELECT * FROM MenuItems WHERE type LIKE :type LIMIT 1")
    fun getByTypeLive(type: String): LiveData<MenuItems>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: MenuItems)
}
