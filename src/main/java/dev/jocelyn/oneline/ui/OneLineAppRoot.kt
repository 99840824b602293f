/*
 * Builds the app's outer frame in Compose. The theme is chosen from the appearance mode stream,
 * and a scaffold inside it holds a top bar, the navigation host and a bottom tab bar that appears
 * only on some routes. One nav controller, created inside the theme, is shared by the settings
 * callback, the tab bar and the nav host, so all navigation here goes through one back stack. The
 * current back stack entry decides both whether the tab bar shows and which tab is highlighted. A
 * remembered flag shows the logo dialog outside the scaffold.
 */
package dev.jocelyn.oneline.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dev.jocelyn.oneline.slices.appearance.AppearanceViewModel
import dev.jocelyn.oneline.slices.appearance.resolvedDark
import dev.jocelyn.oneline.ui.theme.OneLineTheme
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.paper
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta

/**
 * Root scaffold of the app: wraps [OneLineTheme] (resolved from the appearance mode) and
 * builds the top bar, navigation host, bottom tab bar and the logo easter-egg dialog.
 *
 * Top bar: the app logo on the left (tapping it opens the easter-egg dialog) and a gear
 * button on the right that opens the settings screen.
 *
 * Bottom bar: present only on the four main tabs.
 */
@Composable
fun OneLineAppRoot(appearance: AppearanceViewModel = viewModel()) {
    // Collecting as state recomposes the whole tree, theme included, each time the mode emits a
    // new value.
    val mode by appearance.mode.collectAsState()
    OneLineTheme(mode.resolvedDark()) {
        val nav = rememberNavController()
        // Observed as state so that route changes recompose the bar visibility and the tab
        // highlight. Before any destination is set it is null, so the route is null and the bar
        // stays hidden.
        val backStack by nav.currentBackStackEntryAsState()
        val route = backStack?.destination?.route
        // Any other route makes this false and hides the bottom bar. For example, on
        // Routes.SETTINGS the bar is gone.
        val onTab = route in listOf(Routes.TODAY, Routes.HABITS, Routes.CALENDAR, Routes.STATS)
        // Uses plain remember, so the dialog flag resets if this composition is recreated.
        var showEgg by remember { mutableStateOf(false) }

        Scaffold(
            containerColor = paper,
            topBar = {
                AppTopBar(
                    onLogoSecretTap = { showEgg = true },
                    onOpenSettings = { nav.navigate(Routes.SETTINGS) },
                )
            },
            bottomBar = { if (onTab) BottomBar(route, nav) },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                OneLineNavHost(nav)
            }
        }

        // Composed only while the flag is set. Dismissing clears the flag, so the logo can open it
        // again.
        if (showEgg) LogoEasterEggDialog(onDismiss = { showEgg = false })
    }
}

@Composable
private fun AppTopBar(onLogoSecretTap: () -> Unit, onOpenSettings: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .padding(top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        AppLogo(onTap = onLogoSecretTap)
        // The weighted spacer takes all leftover width, which pushes the gear to the far end
        // whatever the logo's width is.
        Spacer(Modifier.weight(1f))
        GearButton(onClick = onOpenSettings)
    }
}

@Composable
private fun GearButton(onClick: () -> Unit) {
    // Clip comes before clickable, so the press feedback stays inside the rounded shape that the
    // border outlines.
    Box(
        Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, hair, RoundedCornerShape(10.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text("⚙", color = muted, fontSize = 16.sp, fontFamily = FontFamily.SansSerif)
    }
}

/**
 * The route is compared with the current destination to decide selection. The label is only
 * displayed.
 */
private data class Tab(val route: String, val label: String)

/**
 * List order is the left-to-right tab order. It holds the same four routes as the onTab check in
 * OneLineAppRoot.
 */
private val tabs = listOf(
    Tab(Routes.TODAY, "Today"),
    Tab(Routes.HABITS, "Habits"),
    Tab(Routes.CALENDAR, "History"),
    Tab(Routes.STATS, "Stats"),
)

@Composable
private fun BottomBar(currentRoute: String?, nav: NavHostController) {
    /**
     * The background sits on the outer column, while the inset padding sits on the inner row. As a
     * result the surface colour also fills the area behind the system navigation bar.
     */
    Column(Modifier.background(surface)) {
        HorizontalDivider(color = hair)
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            tabs.forEach { tab ->
                val selected = currentRoute == tab.route
                Column(
                    Modifier.clickable {
                        // Tapping the already selected tab does nothing.
                        if (!selected) nav.navigate(tab.route) {
                            // Pops back to TODAY and saves the state of the tabs it removes, which
                            // keeps the stack shallow. For example, Today → Habits → Stats leaves
                            // only TODAY and STATS on the stack.
                            popUpTo(Routes.TODAY) { saveState = true }
                            // Prevents a second copy of a destination that is already on top.
                            launchSingleTop = true
                            // Brings back the state saved by popUpTo when a tab is selected again.
                            restoreState = true
                        }
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Active indicator dot
                    Box(
                        Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(if (selected) terracotta else Color.Transparent)
                    )
                    // The selected tab uses terracotta and semibold. Others use muted and normal
                    // weight, matching the dot above.
                    Text(
                        tab.label,
                        color = if (selected) terracotta else muted,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        fontFamily = FontFamily.SansSerif,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}
