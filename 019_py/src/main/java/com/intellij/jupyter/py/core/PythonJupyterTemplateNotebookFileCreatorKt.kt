/*
 * Name of the internal file template used for new notebook content.
 */
@file:JvmName("PythonJupyterTemplateNotebookFileCreatorKt")

package com.intellij.jupyter.py.core

internal const val JUPYTER_FILE_TEMPLATE_NAME = "Jupyter Notebook"
