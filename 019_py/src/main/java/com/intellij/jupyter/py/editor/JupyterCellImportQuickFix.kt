/*
 * Wraps an existing Python auto-import fix so that its imports land inside the current notebook
 * cell. The constructor copies the wrapped fix's start element, reference type, name and
 * qualified-import flag. It then rebuilds the candidate list. A candidate's existing import
 * statement is reused only when that statement starts inside the cell range. Otherwise the import
 * path comes from the candidate or is computed for the file, and candidates lacking an importable,
 * a file or a path are dropped. createAction builds an import action that inserts before the
 * remembered anchor, and the fix reports top priority.
 */
package com.intellij.jupyter.py.editor

import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.startOffset
import com.jetbrains.python.codeInsight.imports.AutoImportQuickFix
import com.jetbrains.python.codeInsight.imports.ImportCandidateHolder
import com.jetbrains.python.codeInsight.imports.ImportFromExistingAction
import com.jetbrains.python.psi.PyImportElement
import com.jetbrains.python.psi.resolve.QualifiedNameFinder

class JupyterCellImportQuickFix(
  quickFix: AutoImportQuickFix,
  pyFile: PsiFile,
  insertBefore: PsiElement,
  jupyterCellRange: TextRange,
) : AutoImportQuickFix(
  quickFix.startElement,
  quickFix.referenceType,
  quickFix.nameToImport,
  quickFix.isUseQualifiedImport,
), PriorityAction {
  /**
   * A smart pointer keeps the anchor valid across PSI changes between creating the fix and
   * applying it; createAction gives up if it no longer resolves.
   */
  private val insertBefore: SmartPsiElementPointer<PsiElement> =
    SmartPointerManager.getInstance(pyFile.project).createSmartPsiElementPointer(insertBefore)

  init {
    for (candidate: ImportCandidateHolder in quickFix.candidates) {
      val importable: PsiNamedElement = candidate.importable ?: continue
      val file: PsiFileSystemItem = candidate.file ?: continue

      val importElement: PyImportElement? = candidate.importElement
      // An import outside the cell belongs to another cell. For a range 10..80, an element
      // starting at 25 is reused and one at 120 is not.
      val reusableImportElement = importElement?.takeIf { jupyterCellRange.contains(it.startOffset) }
      if (reusableImportElement != null) {
        addImport(importable, file, reusableImportElement, null, candidate.asName)
      }
      else {
        // A new import statement is needed here, so the candidate's own path wins and the
        // canonical path for pyFile is only a fallback; with neither, the candidate is skipped.
        val importPath = candidate.path ?: QualifiedNameFinder.findCanonicalImportPath(importable, pyFile)
        if (importPath != null) {
          addImport(importable, file, null, importPath, candidate.asName)
        }
      }
    }
  }

  override fun getFamilyName(): String = JupyterBundle.message("intention.import.in.current.cell.familyname")

  override fun getText(): String {
    // Exactly one candidate names the import in the text; zero or several fall back to the generic
    // message.
    return candidates.singleOrNull()?.presentableText?.let {
      JupyterBundle.message("intention.import.in.current.cell.text", it)
    } ?: JupyterBundle.message("intention.import.this.name.in.current.cell.text")
  }

  /**
   * Returns null, so no action is built, when the anchor element has been invalidated.
   */
  override fun createAction(): ImportFromExistingAction? {
    return ImportFromExistingAction(
      startElement,
      candidates,
      nameToImport,
      insertBefore.element ?: return null,
      isUseQualifiedImport,
      false
    )
  }

  /**
   * The original fixes stay in the list beside this one, and TOP priority ranks this fix above
   * them.
   */
  override fun getPriority(): PriorityAction.Priority = PriorityAction.Priority.TOP
}
