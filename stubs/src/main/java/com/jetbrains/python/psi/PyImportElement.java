// Stand-in for the Python plug-in's imported name of an import statement.
package com.jetbrains.python.psi;

public interface PyImportElement extends PyElement {
  PyImportStatementBase getContainingImportStatement();
}
