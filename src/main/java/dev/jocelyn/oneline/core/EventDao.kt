/*
 * Room access to the events table, with single and batch inserts and reads ordered by seq, either
 * as a Flow that re-emits on every table change or as a one-time list.
 */
package dev.jocelyn.oneline.core

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EventDao {
    /**
     * With ABORT, a clashing seq makes the insert fail instead of replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(record: EventRecord): Long

    @Query("SELECT * FROM events ORDER BY seq ASC")
    fun observeAll(): Flow<List<EventRecord>>

    @Query("SELECT * FROM events ORDER BY seq ASC")
    suspend fun getAllOnce(): List<EventRecord>

    // 整批事件在一个事务里写入，要么全成要么全回滚。
    @Insert
    suspend fun insertAll(records: List<EventRecord>)
}
