/*
 * Names the pair of console socket info and its backed notebook file as JupyterConsolePanelData.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile

@Suppress("TypealiasForApi")
typealias JupyterConsolePanelData = Pair<PythonRconsoleSocketInfo, BackedNotebookVirtualFile>
