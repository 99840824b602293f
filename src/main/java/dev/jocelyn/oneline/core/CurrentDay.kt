/*
 * Holds the user's current date as a StateFlow that is refreshed on demand from the system clock
 * and exposed to Compose as a value that triggers recomposition.
 */
package dev.jocelyn.oneline.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 用户"今天"日期的 SSOT：一个刷新函数 + 一个只读 Flow。
 *
 * 外部刷新源（日期/时间/时区变更广播、Activity 恢复）都回落到 [refresh]。
 * StateFlow 对相等值去重，所以同一天内的重复刷新不会再次发出。
 */
object CurrentDay {

    private val _date = MutableStateFlow(LocalDate.now())
    val date: StateFlow<LocalDate> = _date.asStateFlow()

    /**
     * 重读系统时钟，更新 [date] 并返回新值。
     */
    fun refresh(): LocalDate {
        // Reads the default time zone at call time, so after a time-zone change the date can move
        // a day forward or back.
        val now = LocalDate.now()
        _date.value = now
        return now
    }
}

/**
 * 订阅当前日期的 composable，日期变化时触发重组。
 */
@Composable
fun rememberToday(): LocalDate = CurrentDay.date.collectAsState().value
