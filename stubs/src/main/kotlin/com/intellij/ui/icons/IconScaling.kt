// Stand-in for the host's icon scaling: an icon drawn at a scale, or scaled to a width.
package com.intellij.ui.icons

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon

private class ScaledIcon(private val icon: Icon, private val scale: Float) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.create() as Graphics2D
    try {
      g2.translate(x, y)
      g2.scale(scale.toDouble(), scale.toDouble())
      icon.paintIcon(c, g2, 0, 0)
    }
    finally {
      g2.dispose()
    }
  }

  override fun getIconWidth(): Int = (icon.iconWidth * scale).toInt()
  override fun getIconHeight(): Int = (icon.iconHeight * scale).toInt()
}

/**
 * Here the icon is only scaled when painted; IntelliJ may instead load a variant made for that
 * size.
 */
fun Icon.scaleIconOrLoadCustomVersion(scale: Float): Icon = if (scale == 1f) this else ScaledIcon(this, scale)

fun Icon.loadIconCustomVersionOrScale(size: Int): Icon =
  if (iconWidth == size || iconWidth == 0) this else ScaledIcon(this, size.toFloat() / iconWidth)
