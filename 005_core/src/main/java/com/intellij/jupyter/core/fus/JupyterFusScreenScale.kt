/*
 * Maps a screen scale factor onto fixed 25% steps from 100% to 250%, and any other value maps to
 * OTHER.
 */
package com.intellij.jupyter.core.fus

enum class JupyterFusScreenScale {
  SCALE_100,
  SCALE_125,
  SCALE_150,
  SCALE_175,
  SCALE_200,
  SCALE_225,
  SCALE_250,
  OTHER;

  companion object {
    fun getCurrentScale(screenScale: Float): JupyterFusScreenScale {
      // Matching uses exact float equality, so 1.2499 or 3.0 falls into OTHER.
      return when (screenScale) {
        1f -> SCALE_100
        1.25f -> SCALE_125
        1.5f -> SCALE_150
        1.75f -> SCALE_175
        2f -> SCALE_200
        2.25f -> SCALE_225
        2.5f -> SCALE_250
        else -> OTHER
      }
    }
  }
}
