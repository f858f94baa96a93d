// Stand-in for the host's per-notebook extension that plug-ins attach to a notebook editor.
package com.intellij.notebooks.visualization.ui

interface EditorNotebookExtension
