// Stand-in for the Python plug-in's import statement.
package com.jetbrains.python.psi;

import java.util.List;

public interface PyImportStatementBase extends PyStatement {
  PyImportElement[] getImportElements();

  /** The qualified names of what the statement imports. */
  List<String> getFullyQualifiedObjectNames();
}
