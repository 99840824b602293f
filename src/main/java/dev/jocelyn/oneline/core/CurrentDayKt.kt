@file:JvmName("CurrentDayKt")

package dev.jocelyn.oneline.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import java.time.LocalDate

/**
 * 订阅当前日期的 composable，日期变化时触发重组。
 */
@Composable
fun rememberToday(): LocalDate = CurrentDay.date.collectAsState().value
