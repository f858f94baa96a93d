// Stand-in for the host's code style manager; the stand-in host has no formatters, so no indent is computed.
package com.intellij.psi.codeStyle;

import com.intellij.formatting.FormattingMode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class CodeStyleManager {
  private CodeStyleManager() {}

  public static CodeStyleManager getInstance(Project project) { return new CodeStyleManager(); }

  /** The indent of the line at the offset, or null where no formatter knows the file's language. */
  public String getLineIndent(PsiFile file, int offset, FormattingMode mode) { return null; }
}
