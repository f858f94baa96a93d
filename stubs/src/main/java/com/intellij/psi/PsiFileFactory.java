// Stand-in for the host's factory of PSI files from text; the stand-in host has no parsers for them.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

public class PsiFileFactory {
  private final Project project;

  private PsiFileFactory(Project project) { this.project = project; }

  public static PsiFileFactory getInstance(Project project) { return new PsiFileFactory(project); }

  public PsiFile createFileFromText(String name, FileType fileType, CharSequence text) {
    // Always throws, where the platform builds the file from the text.
    throw new UnsupportedOperationException("stand-in host: no parser for " + name);
  }
}
