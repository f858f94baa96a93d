// Stand-in for the host's test answer to an input dialog: the text a test types in its place.
package com.intellij.openapi.ui;

public interface TestInputDialog {
  String show(String message);
}
