// Stand-in for the Python plug-in's reference element (a name, possibly qualified: a.b).
package com.jetbrains.python.psi;

public interface PyReferenceExpression extends PyExpression {
  /** The expression before the dot, or null for a plain name. */
  PyExpression getQualifier();
}
