// Stand-in for the host's file template: a named text with the extension of the files it makes.
package com.intellij.ide.fileTemplates;

public interface FileTemplate {
  String getName();
  String getExtension();
  String getText();
}
