package com.intellij.jupyter.core.jupyter.editor.toolbar.editor

import com.intellij.ide.ui.customization.GroupEnd

// Quick actions are inserted at the end of the customizable left editor toolbar group
internal val jupyterEditorLeftToolbar =
  GroupEnd("JupyterEditorLeftToolbarCustomizeActionsGroup", "JupyterEditorLeftToolbarCustomizeActionsGroup")
