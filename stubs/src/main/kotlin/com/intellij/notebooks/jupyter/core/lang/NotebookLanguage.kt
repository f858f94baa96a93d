// Stand-in for the host's notebook language: the base language of notebook files' languages.
package com.intellij.notebooks.jupyter.core.lang

import com.intellij.lang.Language

object NotebookLanguage : Language("Notebook")
