package dev.jocelyn.oneline.slices.share

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.Uri
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toSize
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The cache folder the cards are written to; res/xml/share_paths.xml names it for the provider. */
private const val SHARE_DIR = "share"

/**
 * Writes what [layer] last drew as a PNG into app storage and offers it through the system's
 * share chooser, with a `content://` URI that the receiving app may read.
 */
suspend fun shareCard(context: Context, layer: GraphicsLayer) {
    val bitmap = snapshot(layer)
    val uri = withContext(Dispatchers.IO) { writePng(context, bitmap) }
    val send = Intent(Intent.ACTION_SEND)
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The clip carries the grant through the chooser to the app picked.
    send.clipData = ClipData.newRawUri(null, uri)
    context.startActivity(Intent.createChooser(send, "Share card"))
}

/** Shares the year-review card on [page], drawn into its own layer. */
suspend fun shareYearCards(context: Context, layers: List<GraphicsLayer>, page: Int) {
    shareCard(context, layers[page])
}

/**
 * What [layer] last drew, as a bitmap. The layer is replayed through a [Picture], which the
 * platform renders on a hardware canvas that a RenderNode-backed layer can draw onto (the route
 * GraphicsLayer.toImageBitmap takes on a device; under Robolectric that call takes a software
 * canvas, which such a layer cannot draw onto). The hardware bitmap is copied so it compresses.
 */
private fun snapshot(layer: GraphicsLayer): Bitmap {
    val size = layer.size
    val picture = object : Picture() {
        override fun getWidth() = size.width
        override fun getHeight() = size.height
        override fun draw(canvas: android.graphics.Canvas) {
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(canvas), size.toSize()) { drawLayer(layer) }
        }
    }
    return Bitmap.createBitmap(picture).copy(Bitmap.Config.ARGB_8888, false)
}

private fun writePng(context: Context, bitmap: Bitmap): Uri {
    val dir = File(context.cacheDir, SHARE_DIR).apply { mkdirs() }
    val file = File(dir, "card.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
}
