// Stand-in for the host's factory of editor fields for a language; the stand-in fields have no editor to customize.
package com.intellij.ui;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public class EditorTextFieldProvider {
  private static final EditorTextFieldProvider INSTANCE = new EditorTextFieldProvider();

  public static EditorTextFieldProvider getInstance() { return INSTANCE; }

  public EditorTextField getEditorField(Language language, Project project, Iterable<? extends EditorCustomization> features) {
    // Language and project are ignored; the field holds plain text.
    return new EditorTextField("");
  }
}
