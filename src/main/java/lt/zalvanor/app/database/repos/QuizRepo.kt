package lt.zalvanor.app.database.repos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lt.zalvanor.app.database.models.Quiz

@Dao
interface QuizRepo {
    /**
     * The active column holds 1 here, 0 after setInactive and 2 after setCompleted.
     */
    @Query("SELECT * FROM Quiz WHERE active LIKE 1 LIMIT 1")
    fun findActive(): Quiz?

    @Query("SELECT * FROM Quiz WHERE quizId LIKE :id LIMIT 1")
    fun findById(id: String): Quiz?

    @Query("UPDATE Quiz SET active=0")
    fun setInactive()

    /**
     * Like setInactive, this has no WHERE clause, so it updates every quiz row.
     */
    @Query("UPDATE Quiz SET active=2")
    fun setCompleted()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: Quiz)

}
