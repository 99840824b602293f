package dev.jocelyn.oneline.share

import android.content.Intent
import android.graphics.RenderNode
import android.net.Uri
import android.view.View
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.CurrentDay
import dev.jocelyn.oneline.core.DomainEvent
import java.nio.ByteBuffer
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Sets the date the screens read: CurrentDay's private flow, reached from test code only. */
fun setToday(date: LocalDate) {
    val field = CurrentDay::class.java.getDeclaredField("_date").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    (field.get(null) as MutableStateFlow<LocalDate>).value = date
}

/** Appends [events] to the running app's log. */
fun append(vararg events: DomainEvent) = runBlocking {
    val store = ApplicationProvider.getApplicationContext<OneLineApp>().container.eventStore
    events.forEach { store.append(it) }
}

private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)

/**
 * Draws every window once on a hardware canvas, as a device's frame would: in Robolectric's
 * legacy graphics nothing is drawn, so no card would reach its layer.
 */
private fun drawWindows() {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    for (name in global.javaClass.getMethod("getViewRootNames").invoke(global) as Array<*>) {
        val view = global.javaClass.getMethod("getRootView", String::class.java).invoke(global, name) as View
        val node = RenderNode("frame").apply { setPosition(0, 0, view.width, view.height) }
        view.draw(node.beginRecording())
        node.endRecording()
    }
}

/**
 * Taps the open sheet's "Share this card" after a frame is drawn, waits for the share chooser,
 * checks the ACTION_SEND it wraps (a readable content:// PNG) and returns the image's width and
 * height, read from the PNG's header.
 */
fun ComposeTestRule.shareCardAndReadPngSize(): Pair<Int, Int> {
    waitForIdle()
    drawWindows()
    // FileProvider keeps its roots in a static cache, which would still name an earlier test's
    // data folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    onNode(hasText("Share this card") and hasAnyAncestor(isDialog())).performClick()
    val app = ApplicationProvider.getApplicationContext<OneLineApp>()
    val shadow = shadowOf(app)
    // Other starts (the first line's permission request) are passed over.
    var chooser: Intent? = null
    waitUntil(10_000) {
        chooser = generateSequence { shadow.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        chooser != null
    }
    val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("image/png", send.type)
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals("content", uri.scheme)
    // Left open: closing a provider's descriptor needs java.io opened to Robolectric on JDK 17+.
    val bytes = app.contentResolver.openInputStream(uri)!!.readBytes()
    assertArrayEquals(PNG_SIGNATURE, bytes.copyOf(8))
    return ByteBuffer.wrap(bytes, 16, 8).let { it.int to it.int }
}
