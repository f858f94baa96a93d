/*
 * Reuses the standard copy action for image outputs and marks it to run on the frontend.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.ide.actions.CopyAction
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification

class JupyterCopyImageOutputAction : CopyAction(), ActionRemoteBehaviorSpecification.Frontend
