/*
 * Draws a horizontal separator above each notebook cell marker token, shown only in diff editors.
 * The platform asks getLineMarkerInfo about PSI elements. Only leaf elements whose type is one of
 * the four marker types get a LineMarkerInfo, and all others get null. The separator color comes
 * from the global scheme read when the provider is constructed.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProvider
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.markup.MarkupEditorFilter
import com.intellij.openapi.editor.markup.MarkupEditorFilterFactory
import com.intellij.openapi.editor.markup.SeparatorPlacement
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes

class JupyterDiffLineMarkerProvider : LineMarkerProvider {
  /**
   * This is read once, so a scheme change after construction does not reach this instance.
   */
  private val scheme = EditorColorsManager.getInstance().getGlobalScheme()
  private val markerTypes = setOf(JupyterTypes.MARKDOWN_MARKER,
                                  JupyterTypes.CODE_MARKER,
                                  JupyterTypes.RAW_MARKER,
                                  JupyterTypes.CELL_MARKER)

  override fun getLineMarkerInfo(element: PsiElement): LineMarkerInfo<*>? {
    if (isMarkerElement(element)) return createLineSeparator(element)
    return null
  }

  private fun isMarkerElement(element: PsiElement): Boolean {
    // Only leaf tokens match, so a composite element that spans a marker never produces a second
    // separator.
    return element is LeafPsiElement && markerTypes.contains(element.getElementType())
  }

  private fun createLineSeparator(element: PsiElement): LineMarkerInfo<*> {
    // The marker covers the token's own text range, and TOP placement draws the line above the
    // marker's line.
    return object : LineMarkerInfo<PsiElement?>(element, element.getTextRange()) {
      init {
        separatorColor = scheme.getColor(CodeInsightColors.METHOD_SEPARATORS_COLOR)
        separatorPlacement = SeparatorPlacement.TOP
      }

      override fun getEditorFilter(): MarkupEditorFilter {
        // The diff filter keeps the separator out of ordinary editors.
        val filter = MarkupEditorFilterFactory.createIsDiffFilter()
        return filter
      }
    }
  }
}
