package lt.zalvanor.app.database.repos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lt.zalvanor.app.database.models.Quiz

@Dao
interface QuizRepo {
    /**
     * The active column holds 1 here and 0 after setInactive.
     */
    @Query("SELECT * FROM Quiz WHERE active LIKE 1 LIMIT 1")
    fun findActive(): Quiz?

    @Query("SELECT * FROM Quiz WHERE id LIKE :id LIMIT 1")
    fun findById(id: String): Quiz?

    @Query("UPDATE Quiz SET active=0")
    fun setInactive()

    /**
     * Marks the active quiz completed. It stays active, so openQuiz shows its completed screen.
     */
    @Query("UPDATE Quiz SET completed=1 WHERE active=1")
    fun setCompleted()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: Quiz)

}
