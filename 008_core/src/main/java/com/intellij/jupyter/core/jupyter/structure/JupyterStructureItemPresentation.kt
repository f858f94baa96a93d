/*
 * Holds the text, location, icon and level shown for one structure view item. Text and location
 * are fixed, while icon and level stay mutable. The level picks the text style: level 1 gets the
 * bold header key and every other level the plain one.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.navigation.ColoredItemPresentation
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.NlsSafe
import javax.swing.Icon

data class JupyterStructureItemPresentation(
  val text: @NlsSafe String?,
  val locationStr: @NlsSafe String?,
  var icon: Icon?,
  var level: Int,
) : ColoredItemPresentation {

  override fun getPresentableText(): @NlsSafe String? {
    return text
  }

  override fun getLocationString(): @NlsSafe String? {
    return locationStr
  }

  /**
   * The open/closed flag is ignored; the same icon is shown in both states.
   */
  override fun getIcon(unused: Boolean): Icon? = icon

  override fun getTextAttributesKey(): TextAttributesKey {
    return if (level == 1) JupyterStructureTextAttributes.MARKDOWN_HEADER_BOLD else JupyterStructureTextAttributes.MARKDOWN_HEADER
  }
}
