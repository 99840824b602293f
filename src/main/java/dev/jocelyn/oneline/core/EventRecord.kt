package dev.jocelyn.oneline.core

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 对 DomainEvent 的无类型包装，作为一行写入数据库。
 * payload 是 kotlinx.serialization 多态序列化产出的 JSON 形式。
 */
@Entity(tableName = "events")
data class EventRecord(
    @PrimaryKey(autoGenerate = true)
    val seq: Long = 0L,
    @ColumnInfo(name = "type")
    val type: String,
    @ColumnInfo(name = "payload")
    val payload: String,
    @ColumnInfo(name = "occurred_at")
    val occurredAt: Long,
)
