// Stand-in for the Python plug-in's assignment statement.
package com.jetbrains.python.psi;

public interface PyAssignmentStatement extends PyStatement {
  /** The expressions assigned to (left of "="). */
  PyExpression[] getTargets();

  /** The value assigned, or null. */
  PyExpression getAssignedValue();
}
