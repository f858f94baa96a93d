/*
 * Walks Python PSI and attaches debugger values as inlays after line ends. Assignments are handled
 * on every line unless the mode is CURRENT_LINE. References are handled only on the caret line and
 * only in the frame's scope. Both paths skip lines of non-executed cells and pass through
 * addInlineValueRenderForNode, which dedupes by line and name. One visitor instance holds state
 * for a single pass.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterInlineDebugRenderer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayProperties
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.frame.asProxy
import com.intellij.xdebugger.impl.inline.InlineDebugRenderer
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.codeInsight.dataflow.scope.ScopeUtil
import com.jetbrains.python.psi.PyAssignmentStatement
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyRecursiveElementVisitor
import com.jetbrains.python.psi.PyReferenceExpression
import java.util.TreeMap

internal class JupyterInlineValueVisitor(private val editor: Editor,
                                         private val frameValues: JupyterFrameValues,
                                         private val debugSession: XDebugSession,
                                         private val inlineValuesMode: JupyterShowInlineValuesSettingMode,
                                         private val cellStatuses: TreeMap<Int, JupyterRuntimeInlineValuesHandler.CellStatus>?) : PyRecursiveElementVisitor() {
  /**
   * Lines that already had an assignment considered, so each line shows at most one assignment
   * target.
   */
  private val visitedLines = mutableSetOf<Int>()
  /**
   * Line and name pairs already rendered, so assignments and references never add duplicate
   * inlays.
   */
  private val variablesWithLineNumber = mutableSetOf<LineVariable>()
  private val document
    get() = editor.document
  /**
   * The caret line is read once, on first use, so it stays fixed for the whole pass.
   */
  private val selectedLine by lazy {
    document.getLineNumber(editor.caretModel.offset)
  }

  private data class LineVariable(val lineNumber: Int, val varName: String)

  override fun visitPyAssignmentStatement(node: PyAssignmentStatement) {
    if (editor.isDisposed) {
      return
    }

    for (target in node.targets) {
      val name = target.name ?: continue
      val offset = target.textOffset
      if (!offset.isValidOffset()) {
        continue
      }
      val line = document.getLineNumber(offset)
      if (inlineValuesMode == JupyterShowInlineValuesSettingMode.CURRENT_LINE && line != selectedLine) {
        continue
      }
      // The line is marked visited before the executed check, so a skipped line is not retried by
      // a later target.
      if (visitedLines.add(line) && !isFromNotExecutedCell(line)) {
        addInlineValueRenderForNode(line, name, node)
      }
    }

    super.visitPyAssignmentStatement(node)
  }

  override fun visitPyReferenceExpression(node: PyReferenceExpression) {
    if (editor.isDisposed) {
      return
    }

    // Children are visited first, so nested references are handled before this one.
    super.visitPyReferenceExpression(node)

    // Only references in the same scope as the frame are shown, since the values come from that
    // frame.
    if (ScopeUtil.getScopeOwner(node) != frameValues.scopeOwner) {
      return
    }

    val name = node.name ?: return
    val offset = node.textOffset
    if (!offset.isValidOffset()) {
      return
    }
    val lineNumber = document.getLineNumber(offset)
    // References are limited to the caret line in every mode.
    if (lineNumber != selectedLine) {
      return
    }

    if (isFromNotExecutedCell(lineNumber)) {
      return
    }

    addInlineValueRenderForNode(lineNumber, name, node)
  }

  private fun isFromNotExecutedCell(lineNumber: Int): Boolean {
    return cellStatuses?.floorEntry(lineNumber)?.value?.notExecuted ?: false
  }

  private fun addInlineValueRenderForNode(lineNumber: Int,
                                          nodeName: String,
                                          node: PyElement) {
    if (!variablesWithLineNumber.add(LineVariable(lineNumber, nodeName))) {
      return
    }

    val vFile = node.containingFile?.virtualFile ?: return
    val pyDebugValue = frameValues.getValue(nodeName) ?: return
    // A value that has no tree node yet cannot be rendered and is skipped.
    val valueNode = pyDebugValue.valueNodes.firstOrNull() as? XValueNodeImpl ?: return

    JupyterInlineValueCustomizer.customize(pyDebugValue)

    // The notebook-wide mode uses the generic debugger renderer. The caret-line mode uses the
    // Jupyter renderer with its own position.
    val renderer = when (inlineValuesMode) {
      JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK -> {
        InlineDebugRenderer(valueNode, vFile, 0, debugSession.asProxy())
      }
      JupyterShowInlineValuesSettingMode.CURRENT_LINE -> {
        val position = JupyterInlineValuePosition(vFile)
        JupyterInlineDebugRenderer(valueNode, position, debugSession)
      }
    }
    editor.inlayModel.addAfterLineEndElement(
      node.textOffset + 1,
      InlayProperties().disableSoftWrapping(true),
      renderer
    )
  }

  /**
   * Valid offsets run from zero up to, but not including, the document length.
   */
  private fun Int.isValidOffset(): Boolean = this in 0 until document.textLength
}
