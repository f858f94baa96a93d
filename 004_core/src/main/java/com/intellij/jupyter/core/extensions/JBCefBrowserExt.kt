package com.intellij.jupyter.core.extensions

import com.intellij.openapi.editor.colors.EditorColorsManager

/**
 * Returns a JavaScript statement that paints the page body with the global editor scheme's default
 * background, so embedded content matches the editor.
 */
fun jsCodeSettingBackgroundToEditorColor(): String {
  val rgb = EditorColorsManager.getInstance().globalScheme.defaultBackground
  // each channel needs two hex digits so the CSS color stays in #rrggbb form
  val hex = intArrayOf(rgb.red, rgb.green, rgb.blue).joinToString("") { it.toString(16).padStart(2, '0') }
  return "document.body.style.backgroundColor = '#${hex}'"
}
