/*
 * Builds a JavaScript statement setting the page body background to the editor scheme's default
 * background.
 */
package com.intellij.jupyter.core.extensions

import com.intellij.openapi.editor.colors.EditorColorsManager

fun jsCodeSettingBackgroundToEditorColor(): String {
  val background = EditorColorsManager.getInstance().globalScheme.defaultBackground
  // Padding keeps two hex digits: red 5 gives "05".
  val red = Integer.toString(background.red, 16).padStart(2, '0')
  val green = Integer.toString(background.green, 16).padStart(2, '0')
  val blue = Integer.toString(background.blue, 16).padStart(2, '0')
  return "document.body.style.backgroundColor = '#$red$green$blue'"
}
