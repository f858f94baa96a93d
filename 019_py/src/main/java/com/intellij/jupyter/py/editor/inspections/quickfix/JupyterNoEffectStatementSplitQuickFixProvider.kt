/*
 * Offers a split-cell quick fix for a no-effect expression statement, but only in a document with
 * notebook cell support and only when the statement is at the top level of the file. Each failed
 * check returns null, so no fix is offered.
 */
package com.intellij.jupyter.py.editor.inspections.quickfix

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.vfs.findDocument
import com.jetbrains.python.inspections.PyStatementEffectQuickFixProvider
import com.jetbrains.python.psi.PyExpression
import com.jetbrains.python.psi.PyExpressionStatement
import com.jetbrains.python.psi.PyFile

internal class JupyterNoEffectStatementSplitQuickFixProvider : PyStatementEffectQuickFixProvider {
  override fun getQuickFix(expressionStatement: PyExpressionStatement): LocalQuickFix? {
    val expression: PyExpression = expressionStatement.expression

    val virtualFile = expression.containingFile.virtualFile
    val document = virtualFile.findDocument() ?: return null
    val hasCells = NotebookCellLines.hasSupport(document)

    if (!hasCells) return null

    // The expression's parent is the statement, and the statement's parent is the file only when
    // it is not nested in a function, class or block.
    val topLevelStatement = expression.parent.parent
    if (topLevelStatement !is PyFile) {
      return null
    }

    return StatementEffectSplitCellQuickFix()
  }
}
