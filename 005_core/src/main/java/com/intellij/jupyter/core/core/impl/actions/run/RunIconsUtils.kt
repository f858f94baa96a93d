/*
 * Builds the composite icon for the run-range actions: the Execute icon with a smaller overlay
 * placed to the right and lower down, then the result is scaled or loaded to the main icon's
 * width.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.icons.AllIcons
import com.intellij.ui.LayeredIcon
import com.intellij.ui.icons.loadIconCustomVersionOrScale
import com.intellij.ui.icons.scaleIconOrLoadCustomVersion
import javax.swing.Icon

internal object RunIconsUtils {
    fun createRunCellsLayeredIcon(overlayIcon: Icon): Icon {
        val mainIcon = AllIcons.Actions.Execute
        val overlayIconScaled = overlayIcon.scaleIconOrLoadCustomVersion(0.55F)
        // Offsets come from the main icon's size: a 16x16 icon gives x = 8 and y = 6 (6.4
        // truncated).
        val xOffset = (mainIcon.iconWidth * 0.5).toInt()
        val yOffset = (mainIcon.iconHeight * 0.4).toInt()
        val layeredIcon = LayeredIcon(2)
        // Layer 0 is the Execute icon at the origin, and layer 1 is the overlay at the offsets.
        layeredIcon.setIcon(mainIcon, 0, 0, 0)
        layeredIcon.setIcon(overlayIconScaled, 1, xOffset, yOffset)
        return layeredIcon.loadIconCustomVersionOrScale(mainIcon.iconWidth)
    }
}
