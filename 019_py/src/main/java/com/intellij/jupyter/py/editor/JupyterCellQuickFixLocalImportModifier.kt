/*
 * For each Python unresolved-reference import fix already offered, adds a counterpart that imports
 * inside the notebook cell holding the reference. registerQuickFixes wraps plain auto-import fixes
 * directly and hint actions through their delegate. createJupyterCellImportQuickFix finds the cell
 * in the Jupyter Python view of the file and keeps the new fix only if a candidate survives.
 */
package com.intellij.jupyter.py.editor

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import com.intellij.util.SmartList
import com.intellij.util.containers.addIfNotNull
import com.jetbrains.python.codeInsight.imports.AutoImportHintAction
import com.jetbrains.python.codeInsight.imports.AutoImportQuickFix
import com.jetbrains.python.inspections.PyUnresolvedReferenceQuickFixProvider
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.impl.PyPsiUtils
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTemplateTypes

class JupyterCellQuickFixLocalImportModifier : PyUnresolvedReferenceQuickFixProvider {
  override fun registerQuickFixes(reference: PsiReference, existing: MutableList<LocalQuickFix>) {
    // New fixes are collected apart and appended after the loop, because adding to existing while
    // iterating it would break the iteration.
    val newFixes: SmartList<LocalQuickFix> = SmartList()
    for (fix in existing) {
      // Fixes of any other type get no counterpart and are left as they are.
      when (fix) {
        is AutoImportQuickFix -> {
          newFixes.addIfNotNull(createJupyterCellImportQuickFix(fix))
        }
        is AutoImportHintAction -> {
          val fixForCell = createJupyterCellImportQuickFix(fix.delegate)
          if (fixForCell != null) {
            newFixes.addIfNotNull(TopPriorityAutoImportHintAction(fixForCell))
          }
        }
      }
    }
    existing.addAll(newFixes)
  }

  private fun createJupyterCellImportQuickFix(quickFix: AutoImportQuickFix): JupyterCellImportQuickFix? {
    val node = quickFix.startElement
    // Only Python PSI elements can be placed in a cell; any other start element yields no fix.
    if (node !is PyElement) return null
    // Cell boundaries are searched in the JupyterPyDialect view of the file; without that view no
    // fix is made.
    val pyFile = node.containingFile?.viewProvider?.getPsi(JupyterPyDialect) ?: return null

    // The cell is bounded by the preceding cell header and the next one (or the end of the file)
    val parent = PyPsiUtils.getParentRightBefore(node, pyFile) ?: return null
    // The search is non-strict, so the top-level element itself counts if it is a header; with no
    // header above it, no fix is made.
    val jupyterCellHeader = PsiTreeUtil.findSiblingBackward(parent, JupyterTemplateTypes.OUTER, false, null) ?: return null
    // The first non-whitespace element after the header is the top of the cell's code, and new
    // imports go before it.
    val firstNonWhitespaceSibling = PyPsiUtils.getNextNonWhitespaceSibling(jupyterCellHeader) ?: return null

    // A strict search skips the current header, so this finds the next one; when this is the last
    // cell there is none and the file end closes the cell.
    val insertBefore = PsiTreeUtil.findSiblingForward(jupyterCellHeader, JupyterTemplateTypes.OUTER, true, null)
    val jupyterCellEndOffset = insertBefore?.startOffset ?: pyFile.endOffset

    // The range starts at the header's end. If the header ends at 40 and the next one starts at
    // 200, an import at 60 is reusable and one at 210 is not.
    val result = JupyterCellImportQuickFix(quickFix, pyFile, firstNonWhitespaceSibling, TextRange(jupyterCellHeader.endOffset, jupyterCellEndOffset))
    // A fix with no candidates left would offer nothing, so it is dropped.
    return result.takeIf { result.candidates.isNotEmpty() }
  }
}
