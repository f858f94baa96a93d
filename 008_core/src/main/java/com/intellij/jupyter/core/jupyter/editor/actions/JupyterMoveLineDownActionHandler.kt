/*
 * Handler that moves lines down by fixing the direction flag to false.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class JupyterMoveLineDownActionHandler(defaultHandler: EditorActionHandler) : JupyterMoveLineActionHandler(defaultHandler, false)
