package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookPsiCell

/**
 * A cell of a Jupyter notebook's PSI file ([JupyterFile]).
 */
interface JupyterPsiCell : NotebookPsiCell
