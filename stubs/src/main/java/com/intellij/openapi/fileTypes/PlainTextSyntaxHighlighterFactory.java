// Stand-in for the host's syntax highlighter factory of plain text: its highlighter highlights nothing.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PlainTextSyntaxHighlighterFactory extends SyntaxHighlighterFactory {
  @Override
  public SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile) { return new PlainSyntaxHighlighter(); }
}
