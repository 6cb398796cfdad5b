/*
 * Declares the app's Room database over four tables at schema version 1; Room generates the
 * concrete subclass, and each abstract method hands out one repo object for working with the
 * stored rows.
 */
package lt.zalvanor.app.database

import androidx.room.Database
import androidx.room.RoomDatabase

import lt.zalvanor.app.database.models.Document
import lt.zalvanor.app.database.models.MenuItems
import lt.zalvanor.app.database.models.Quiz
import lt.zalvanor.app.database.models.Setting
import lt.zalvanor.app.database.repos.DocumentRepo
import lt.zalvanor.app.database.repos.MenuItemRepo
import lt.zalvanor.app.database.repos.QuizRepo
import lt.zalvanor.app.database.repos.SettingsRepo

/**
 * Changing any listed entity's columns needs a higher version and a migration, or Room rejects the
 * stored schema.
 */
@Database(entities = [Document::class, MenuItems::class, Setting::class, Quiz::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun document(): DocumentRepo
    abstract fun menu(): MenuItemRepo
    abstract fun settings(): SettingsRepo
    abstract fun quiz(): QuizRepo
}
