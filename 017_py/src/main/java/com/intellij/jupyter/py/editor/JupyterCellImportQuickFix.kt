package com.intellij.jupyter.py.editor

import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.startOffset
import com.jetbrains.python.codeInsight.imports.AutoImportQuickFix
import com.jetbrains.python.codeInsight.imports.ImportFromExistingAction
import com.jetbrains.python.psi.resolve.QualifiedNameFinder

/**
 * Modified [AutoImportQuickFix] that will only show imports in the current cell.
 *
 * It is backed by the original fix giving it two different smart pointers to two different
 * elements. The **startElement** smart pointer is the start element from the backing [AutoImportQuickFix].
 * The **insertBefore** smart pointer is the first element in the cell of interest for which imports should be computed
 * with conditional checks for text offset presence being equivalent to being in the cell.
 *
 * The following methods are overridden:
 * - [getText]
 * - [getFamilyName]
 * - [createAction]
 */
internal class JupyterCellImportQuickFix(
  quickFix: AutoImportQuickFix,
  pyFile: PsiFile,
  insertBefore: PsiElement,
  jupyterCellRange: TextRange,
) : AutoImportQuickFix(
  quickFix.startElement,
  quickFix.referenceType,
  quickFix.nameToImport,
  quickFix.isUseQualifiedImport
), PriorityAction {
  /**
   * A smart pointer keeps the cell's first element reachable across PSI edits made before the fix
   * runs.
   */
  private val insertBefore: SmartPsiElementPointer<PsiElement> = SmartPointerManager.getInstance(pyFile.project)
    .createSmartPsiElementPointer(insertBefore)

  /**
   * Rebuilds the candidate list so that only imports usable from this cell are offered. Candidates
   * with no importable or no file are dropped.
   */
  init {
    for (candidate in quickFix.candidates) {
      val importable = candidate.importable ?: continue
      val file = candidate.file ?: continue

      // An existing import is reused only if it starts inside this cell. One in another cell would
      // not serve this cell.
      val reusableImportElement = candidate.importElement?.takeIf { it.startOffset in jupyterCellRange }
      if (reusableImportElement != null) {
        addImport(importable, file, reusableImportElement, null, candidate.asName)
        continue
      }

      // Falls back to the canonical import path. A candidate with neither path is skipped.
      val importPath = candidate.path ?: QualifiedNameFinder.findCanonicalImportPath(importable, pyFile)
      if (importPath != null) {
        addImport(importable, file, null, importPath, candidate.asName)
      }
    }
  }

  override fun getFamilyName(): String {
    return JupyterBundle.message("intention.import.in.current.cell.family.name")
  }

  override fun getText(): String {
    // With exactly one candidate its name appears in the text. Zero or several give a generic
    // label.
    val prefixName = candidates.singleOrNull()?.presentableText
      ?: return JupyterBundle.message("intention.import.this.name.in.current.cell.text")
    return JupyterBundle.message("intention.import.in.current.cell.text", prefixName)
  }

  override fun createAction(): ImportFromExistingAction? {
    // If edits invalidated the insertion element, no action is created.
    val pointer = insertBefore.element ?: return null
    return ImportFromExistingAction(startElement, candidates, nameToImport, pointer, isUseQualifiedImport, false)
  }

  override fun getPriority(): Priority = Priority.TOP
}
