// Stand-in for the host's parser definition of a language: here only the making of a file's PSI file.
package com.intellij.lang;

public interface ParserDefinition {
  com.intellij.psi.PsiFile createFile(com.intellij.psi.FileViewProvider viewProvider);
}
