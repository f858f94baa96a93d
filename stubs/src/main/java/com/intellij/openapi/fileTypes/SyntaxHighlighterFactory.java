// Stand-in for the host's per-language factory of syntax highlighters.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class SyntaxHighlighterFactory {
  private static final LanguageExtension<SyntaxHighlighterFactory> LANGUAGE_FACTORY = new LanguageExtension<>("com.intellij.lang.syntaxHighlighterFactory");

  public static LanguageExtension<SyntaxHighlighterFactory> getLanguageFactory() { return LANGUAGE_FACTORY; }

  public abstract SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile);

  /** The highlighter of the file type's language, or null when the type has no language or no factory. */
  public static SyntaxHighlighter getSyntaxHighlighter(FileType fileType, Project project, VirtualFile virtualFile) {
    if (!(fileType instanceof LanguageFileType)) return null;
    SyntaxHighlighterFactory factory = LANGUAGE_FACTORY.forLanguage(((LanguageFileType)fileType).getLanguage());
    return factory == null ? null : factory.getSyntaxHighlighter(project, virtualFile);
  }
}
