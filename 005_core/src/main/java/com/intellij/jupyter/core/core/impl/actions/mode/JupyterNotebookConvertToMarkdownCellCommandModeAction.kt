/*
 * Offers converting the cell to a Markdown cell as a command-mode-only action.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.core.impl.actions.convert.NotebookConvertToMarkdownCellAction

class JupyterNotebookConvertToMarkdownCellCommandModeAction : JupyterCommandModeActionWrapper(NotebookConvertToMarkdownCellAction::class)
