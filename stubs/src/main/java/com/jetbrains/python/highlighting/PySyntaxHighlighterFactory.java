// Stand-in for the host Python plug-in's syntax highlighter factory, which also gives the console's highlighter.
package com.jetbrains.python.highlighting;

import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PySyntaxHighlighterFactory extends SyntaxHighlighterFactory {
  /** The stand-in host colours no Python code. */
  @Override
  public SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile) { return new com.intellij.openapi.fileTypes.PlainSyntaxHighlighter(); }

  public SyntaxHighlighter getConsoleSyntaxHighlighter(Project project, VirtualFile virtualFile) {
    return getSyntaxHighlighter(project, virtualFile);
  }
}
