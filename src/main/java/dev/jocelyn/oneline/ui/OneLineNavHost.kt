package dev.jocelyn.oneline.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import dev.jocelyn.oneline.slices.habits.HabitsScreen
import dev.jocelyn.oneline.slices.journal.DayScreen
import dev.jocelyn.oneline.slices.journal.HistoryScreen
import dev.jocelyn.oneline.slices.journal.TodayScreen
import dev.jocelyn.oneline.slices.stats.StatsScreen

/** The app's destinations; the bottom bar's tabs and the gear navigate between them. */
@Composable
fun OneLineNavHost(nav: NavHostController) {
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
