/*
 * Lexer-based editor highlighter whose coloring comes from a JupyterSyntaxHighlighter built for
 * the given project and file, using the supplied color scheme.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class JupyterEditorHighlighter(project: Project?, virtualFile: VirtualFile?, colors: EditorColorsScheme)
  : LexerEditorHighlighter(JupyterSyntaxHighlighter(project, virtualFile), colors)
