// Stand-in for the host's ClipboardUtils: puts an image on the system clipboard.
package com.intellij.notebooks.visualization.r.inlays

import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object ClipboardUtils {
  fun copyImageToClipboard(image: Image) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(ImageTransferable(image, null), null)
  }

  /** Offers the image both as an image and as PNG bytes. */
  fun copyPngImageToClipboard(image: BufferedImage) {
    val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    Toolkit.getDefaultToolkit().systemClipboard.setContents(ImageTransferable(image, png), null)
  }

  private class ImageTransferable(private val image: Image, private val png: ByteArray?) : Transferable {
    private val pngFlavor = DataFlavor("image/png", "PNG")

    override fun getTransferDataFlavors(): Array<DataFlavor> =
      if (png != null) arrayOf(DataFlavor.imageFlavor, pngFlavor) else arrayOf(DataFlavor.imageFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor in transferDataFlavors

    override fun getTransferData(flavor: DataFlavor): Any = when {
      flavor == DataFlavor.imageFlavor -> image
      png != null && flavor == pngFlavor -> ByteArrayInputStream(png)
      else -> throw UnsupportedFlavorException(flavor)
    }
  }
}
