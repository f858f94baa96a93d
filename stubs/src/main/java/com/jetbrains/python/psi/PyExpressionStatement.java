// Stand-in for the Python plug-in's statement made of one expression.
package com.jetbrains.python.psi;

public interface PyExpressionStatement extends PyStatement {
  PyExpression getExpression();
}
