package dev.jocelyn.oneline.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.jocelyn.oneline.ui.theme.faint
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.onTerracotta
import dev.jocelyn.oneline.ui.theme.terracotta
import dev.jocelyn.oneline.ui.theme.terracottaSoft

// An in-place editable line of text that reads like normal copy (no boxed field).
// Not editing: plain text (faint when showing the placeholder) you tap to change.
// Editing: the text becomes an editable field on the same line with an underline,
// and the ✓ on the right commits it. The caller drives `editing`.
@Composable
fun InlineEditableLine(
    savedText: String,
    onSave: (String) -> Unit,
    placeholder: String,
    editing: Boolean,
    onEditingChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local draft so typing doesn't churn the saved value until the user commits.
    // On commit we trim and store; if it's blank the line reads as a placeholder again.
    var draft by remember { mutableStateOf(savedText) }
    // While not editing, a fresh saved value re-seeds the draft.
    LaunchedEffect(savedText, editing) {
        // Only re-seed while resting, so a new saved value arriving mid-edit never overwrites what
        // the user is typing. Leaving edit mode without commit drops the draft and restores
        // savedText.
        if (!editing) draft = savedText
    }

    fun commit() {
        // Trimmed before saving: "  hi " is stored as "hi", and whitespace-only input is stored as
        // "", so the resting line shows the placeholder.
        onSave(draft.trim())
        // Saving happens before editing turns off, so the caller has the new value when the
        // resting branch reads savedText.
        onEditingChange(false)
    }

    if (editing) {
        // Editable: text field with a right-aligned ✓, underlined across the full width.
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                // weight(1f) gives the field the leftover width, which keeps the ✓ pinned to the
                // right edge.
                BasicTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    textStyle = TextStyle(color = ink, fontSize = 18.sp, fontFamily = FontFamily.Serif),
                    cursorBrush = SolidColor(ink),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                    decorationBox = { inner ->
                        if (draft.isEmpty()) {
                            // Drawn before inner() so the cursor sits over it. The check is
                            // isEmpty, not isBlank, so a single space hides the placeholder while
                            // editing.
                            Text(placeholder, color = faint, fontSize = 18.sp, fontFamily = FontFamily.Serif)
                        }
                        inner()
                    },
                    modifier = Modifier.weight(1f).padding(end = 12.dp),
                )
                Spacer(Modifier.size(12.dp))
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(terracotta)
                        .clickable(onClick = ::commit),
                    contentAlignment = Alignment.Center,
                ) { CheckMark(17.dp, onTerracotta) }
            }
            Box(Modifier.fillMaxWidth().height(1.5.dp).background(terracottaSoft))
        }
    } else {
        // Resting: plain text that IS the control — tap anywhere on it to edit.
        val filled = savedText.isNotBlank()
        // The tap handler seeds the draft directly because the effect above runs after composition
        // and may not have caught a just-changed savedText.
        Text(
            text = if (filled) savedText else placeholder,
            color = if (filled) ink else faint,
            fontSize = 18.sp,
            fontFamily = FontFamily.Serif,
            modifier = modifier
                .fillMaxWidth()
                .clickable { draft = savedText; onEditingChange(true) }
                .padding(vertical = 4.dp),
        )
    }
}
