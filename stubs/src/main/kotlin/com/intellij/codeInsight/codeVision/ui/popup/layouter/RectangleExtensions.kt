// Stand-in for the host's popup layouter rectangle helpers: the edges of a rectangle.
package com.intellij.codeInsight.codeVision.ui.popup.layouter

import java.awt.Rectangle

/** The y just below the rectangle. */
fun Rectangle.getBottom(): Int = y + height
