package dev.jocelyn.oneline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.jocelyn.oneline.slices.about.AboutCard
import dev.jocelyn.oneline.slices.appearance.ThemeCard
import dev.jocelyn.oneline.slices.backup.BackupCard
import dev.jocelyn.oneline.slices.lock.LockCard
import dev.jocelyn.oneline.slices.reminders.ReminderCard
import dev.jocelyn.oneline.ui.theme.ink

/** The settings destination: each slice's card under its section heading. */
@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Settings", color = ink, fontSize = 26.sp, fontFamily = FontFamily.Serif)
        SectionLabel("Appearance", Modifier.padding(top = 10.dp))
        ThemeCard()
        SectionLabel("Reminder", Modifier.padding(top = 10.dp))
        ReminderCard()
        SectionLabel("Privacy", Modifier.padding(top = 10.dp))
        LockCard()
        SectionLabel("Backup", Modifier.padding(top = 10.dp))
        BackupCard()
        SectionLabel("About", Modifier.padding(top = 10.dp))
        AboutCard()
    }
}
