// Stand-in for the host scientific plug-in's figure that shows an image in the plots tool window.
package com.intellij.python.scientific.figures.image

import java.awt.image.BufferedImage

open class ImageFigure(val image: BufferedImage)
