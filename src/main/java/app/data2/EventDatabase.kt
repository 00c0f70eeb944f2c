package app.data2

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.melterex.crookcatcher.R

class EventDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Codes are stored in the database, so changing one orphans existing rows, which readEvents
     * then silently skips.
     */
    enum class EventType(val code: Int, @androidx.annotation.StringRes val labelResId: Int) {
        APP_OPENED(0, R.string.app_opened),
        APP_ACTIVATED(1, R.string.app_activated),
        APP_DEACTIVATED(2, R.string.app_deactivated),
        DELETED_FILE(3, R.string.deleted_file),
        UNLOCK_FAILED(4, R.string.alert_type_unlock_failed),
        BREAK_IN(5, R.string.config_break_in_title),
        FINISHED_SETUP(6, R.string.finished_setup)
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("""
            CREATE TABLE IF NOT EXISTS events (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                event_type INTEGER,
                timestamp INTEGER
            );
            """)
    }

    /**
     * Any version change drops the table, so all stored events are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL("DROP TABLE IF EXISTS events")
        onCreate(db)
    }

    companion object {
        private const val DATABASE_NAME = "crookcatcher_events.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "events"
        private const val COLUMN_EVENT_TYPE = "event_type"
        private const val COLUMN_TIMESTAMP = "timestamp"

        /**
         * Opens and closes its own helper on every call; the timestamp is wall-clock milliseconds
         * at insert time.
         */
        fun insertEvent(eventType: EventType, context: Context) {
            val dbHelper = EventDatabase(context)
            val db = dbHelper.writableDatabase

            val values = ContentValues().apply {
                put(COLUMN_EVENT_TYPE, eventType.code)
                put(COLUMN_TIMESTAMP, System.currentTimeMillis())
            }

            db.insert(TABLE_NAME, null, values)
            db.close()
        }

        fun readEvents(context: Context): List<Pair<EventType, Long>> {
            val dbHelper = EventDatabase(context)
            val db = dbHelper.readableDatabase

            val projection = arrayOf(COLUMN_EVENT_TYPE, COLUMN_TIMESTAMP)
            // No ORDER BY, so rows come back in whatever order SQLite returns them.
            val cursor = db.query(TABLE_NAME, projection, null, null, null, null, null)

            val events = mutableListOf<Pair<EventType, Long>>()
            while (cursor.moveToNext()) {
                val eventTypeCode = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EVENT_TYPE))
                val timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP))
                // Rows whose code matches no EventType are skipped rather than failing the read.
                val eventType = EventType.values().find { it.code == eventTypeCode }
                eventType?.let {
                    events.add(Pair(eventType, timestamp))
                }
            }

            cursor.close()
            db.close()
            return events
        }
    }
}
