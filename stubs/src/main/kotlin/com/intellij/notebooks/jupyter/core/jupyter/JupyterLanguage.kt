// Stand-in for the host's Jupyter notebook language: the language of .ipynb files.
package com.intellij.notebooks.jupyter.core.jupyter

import com.intellij.lang.Language

object JupyterLanguage : Language("Jupyter")
