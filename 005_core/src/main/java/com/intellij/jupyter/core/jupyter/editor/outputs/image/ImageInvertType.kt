package com.intellij.jupyter.core.jupyter.editor.outputs.image

/**
 * How an image output is colored: AUTO inverts it for a dark editor when the inverter finds it
 * worth it; the forced modes keep it as is (light) or always invert it (dark).
 */
enum class ImageInvertType {
  /**
   * The inverter decides per image; only this mode depends on the editor's theme.
   */
  AUTO,
  /**
   * Never inverted, whatever the editor theme.
   */
  FORCE_LIGHT,
  FORCE_DARK,
}
