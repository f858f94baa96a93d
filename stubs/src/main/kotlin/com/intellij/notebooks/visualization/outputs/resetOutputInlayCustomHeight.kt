// Stand-in for the host's reset of a height the user gave an output inlay by dragging: the output goes back to its own
// preferred height. The stand-in host keeps no such heights, so the component is only laid out again.
package com.intellij.notebooks.visualization.outputs

import java.awt.Component
import javax.swing.JComponent

fun Component?.resetOutputInlayCustomHeight() {
  (this as? JComponent)?.revalidate()
}
