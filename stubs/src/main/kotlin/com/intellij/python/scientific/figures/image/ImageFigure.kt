// Stand-in for the host scientific plug-in's figure that shows an image in the plots tool window.
package com.intellij.python.scientific.figures.image

import java.awt.image.BufferedImage

open class ImageFigure(val image: BufferedImage) {
  /** The panel shown under the image (an error or an install hint), and the type of the data the image was made from. */
  var additionalPanel: javax.swing.JComponent? = null
  var dataType: String? = null

  companion object {
    fun createDefault(imageFile: BufferedImage, project: com.intellij.openapi.project.Project, additionalPanel: javax.swing.JComponent? = null,
                      isImage: Boolean = true, dataType: String? = null): ImageFigure =
      ImageFigure(imageFile).also { it.additionalPanel = additionalPanel; it.dataType = dataType }
  }
}
