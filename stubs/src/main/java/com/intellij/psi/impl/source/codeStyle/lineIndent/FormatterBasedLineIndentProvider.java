// Stand-in for the host's line indent provider that asks the formatter; the stand-in host has no formatters.
package com.intellij.psi.impl.source.codeStyle.lineIndent;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.lineIndent.LineIndentProvider;

public class FormatterBasedLineIndentProvider implements LineIndentProvider {
  @Override
  public String getLineIndent(Project project, Editor editor, Language language, int offset) { return null; }

  @Override
  public boolean isSuitableFor(Language language) { return true; }
}
