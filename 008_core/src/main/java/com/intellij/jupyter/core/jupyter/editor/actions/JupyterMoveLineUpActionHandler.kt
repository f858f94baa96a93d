/*
 * Handler that moves lines up by fixing the direction flag to true.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class JupyterMoveLineUpActionHandler(defaultHandler: EditorActionHandler) : JupyterMoveLineActionHandler(defaultHandler, true)
