/*
 * Callbacks a raster viewport uses to report content or size changes.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster

interface JcefOffScreenComponentController {
  fun contentChanged()
  fun sizeChanged()
}
