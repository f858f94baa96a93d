/*
 * Forwards viewport callbacks to a Swing component: content changes repaint it, size changes
 * revalidate it.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster

class JcefOffScreenComponentControllerImpl(
  private val component: JcefOffScreenViewComponent
) : JcefOffScreenComponentController {

  override fun contentChanged() {
    component.repaint()
  }

  override fun sizeChanged() {
    component.revalidate()
  }
}
