/*
 * Walks Python PSI in an editor and adds after-line-end inlays that show debugger values taken
 * from frameValues. Assignment targets get a preview on their line; in CURRENT_LINE mode that
 * happens only on the caret line. References whose scope owner matches the frame's get a preview
 * only on the caret line. Both paths go through addInlinePreview, which keeps one preview per line
 * and name, looks the name up in frameValues and picks a renderer by the inline values mode. The
 * dedup sets only grow, so a second pass with the same instance adds nothing for lines and names
 * it has already seen.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterInlineDebugRenderer
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.frame.asProxy
import com.intellij.xdebugger.impl.inline.InlineDebugRenderer
import com.intellij.xdebugger.impl.inline.InlineDebugRendererBase
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.codeInsight.dataflow.scope.ScopeUtil
import com.jetbrains.python.psi.PyAssignmentStatement
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyLiteralExpression
import com.jetbrains.python.psi.PyRecursiveElementVisitor
import com.jetbrains.python.psi.PyReferenceExpression

class JupyterInlineValueVisitor(
    val editor: EditorImpl,
    private val frameValues: JupyterFrameValues,
    private val session: XDebugSession
) : PyRecursiveElementVisitor() {
    /**
     * Lines where an assignment target has already passed the checks; any later target on such a
     * line is skipped, even one from another statement.
     */
    private val lines = mutableListOf<Int>()
    /**
     * Line and name pairs already tried, whether or not a value was found.
     */
    private val variablesWithLineNumber = mutableSetOf<LineVariable>()
    private val settings: JupyterSettings = JupyterSettings.getInstance()
    /**
     * Read from the caret once, on first use, so the whole walk compares against one line even if
     * the caret moves meanwhile.
     */
    private val selectedLine: Int by lazy {
        editor.document.getLineNumber(editor.caretModel.offset)
    }

    override fun visitPyAssignmentStatement(node: PyAssignmentStatement) {
        if (editor.isDisposed) return

        // Assignments of literal values get no inline preview
        if (node.assignedValue is PyLiteralExpression) return

        node.targets.forEach { target ->
            val name = target.name ?: return@forEach
            val offset = target.textOffset
            if (offset < 0 || offset >= editor.document.textLength) return@forEach
            val lineNumber = editor.document.getLineNumber(offset)
            if (settings.showInlineValuesMode == JupyterShowInlineValuesSettingMode.CURRENT_LINE) {
                if (lineNumber != selectedLine) return@forEach
            }
            // For a = b = f() both targets sit on one line, so only a gets a preview here.
            if (lines.contains(lineNumber)) return@forEach
            lines.add(lineNumber)
            addInlinePreview(lineNumber, name, node)
        }
        super.visitPyAssignmentStatement(node)
    }

    override fun visitPyReferenceExpression(node: PyReferenceExpression) {
        if (editor.isDisposed) return
        super.visitPyReferenceExpression(node)
        val currentScopeOwner = ScopeUtil.getScopeOwner(node)
        // A name used inside a nested function has a different scope owner and is left out.
        if (currentScopeOwner != frameValues.scopeOwner) return

        val nodeName = node.name ?: return
        val textOffset = node.textOffset
        if (textOffset < 0 || textOffset >= editor.document.textLength) return

        val line = editor.document.getLineNumber(textOffset)
        // Unlike assignment targets, references are previewed only on the caret line, whatever the
        // mode.
        if (line != selectedLine) return
        addInlinePreview(line, nodeName, node)
    }

    private fun addInlinePreview(
        lineNumber: Int,
        nodeName: String,
        node: PyElement
    ) {
        val lineVariable = LineVariable(lineNumber, nodeName)
        // The pair is marked before the lookup, so a name with no value is not looked up again for
        // this line.
        if (variablesWithLineNumber.contains(lineVariable)) return
        variablesWithLineNumber.add(lineVariable)

        val debugValue = frameValues.getValue(nodeName) ?: return
        val valueNodes = debugValue.valueNodes
        // Only the first value node is shown, and an empty list shows nothing.
        val valueNode = valueNodes.firstOrNull() ?: return

        // Nodes of any other XValueNode type get no inlay.
        if (valueNode is XValueNodeImpl) {
            JupyterInlineValueCustomizer.customize(debugValue)
            val proxy = session.asProxy()
            val renderer: InlineDebugRendererBase = when (settings.showInlineValuesMode) {
                JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK -> {
                    InlineDebugRenderer(valueNode, node.containingFile.virtualFile, 0, proxy)
                }

                JupyterShowInlineValuesSettingMode.CURRENT_LINE -> {
                    JupyterInlineDebugRenderer(
                        valueNode,
                        JupyterInlineValuePosition(node.containingFile.virtualFile),
                        session
                    )
                }
            }
            val offset = node.textOffset
            // The inlay goes to the end of the line that holds offset + 1, which for a named node
            // is still the node's own line.
            editor.inlayModel.addAfterLineEndElement(
                offset + 1,
                InlayProperties().disableSoftWrapping(true),
                renderer
            )
        }
    }

    private data class LineVariable(val lineNumber: Int, val varName: String)
}
