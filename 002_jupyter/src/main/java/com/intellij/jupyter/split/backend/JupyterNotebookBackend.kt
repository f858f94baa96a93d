package com.intellij.jupyter.split.backend

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook

/**
 * Delegates all calls to [notebook] unchanged.
 */
internal class JupyterNotebookBackend(notebook: JupyterNotebook) : JupyterNotebook by notebook
