package dev.jocelyn.oneline.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import dev.jocelyn.oneline.slices.books.BookNoteSuggestions
import dev.jocelyn.oneline.slices.habits.HabitsScreen
import dev.jocelyn.oneline.slices.journal.DayScreen
import dev.jocelyn.oneline.slices.journal.HistoryScreen
import dev.jocelyn.oneline.slices.journal.TodayScreen
import dev.jocelyn.oneline.slices.stats.StatsScreen

/** The app's destinations; the bottom bar's tabs and the gear navigate between them. */
@Composable
fun OneLineNavHost(nav: NavHostController) {
    // Habit note dialogs on every screen look book titles up through this provider.
    CompositionLocalProvider(LocalNoteSuggestions provides BookNoteSuggestions) {
        NavHost(nav, startDestination = Routes.TODAY) {
            composable(Routes.TODAY) { TodayScreen() }
            composable(Routes.HABITS) { HabitsScreen() }
            composable(Routes.CALENDAR) {
                HistoryScreen(onOpenDay = { epochDay -> nav.navigate(Routes.day(epochDay)) })
            }
            composable(Routes.STATS) { StatsScreen() }
            composable(Routes.SETTINGS) { SettingsScreen() }
            composable(
                Routes.DAY,
                arguments = listOf(navArgument("epochDay") { type = NavType.LongType }),
            ) { entry ->
                DayScreen(epochDay = entry.arguments!!.getLong("epochDay"), onBack = { nav.popBackStack() })
            }
        }
    }
}
