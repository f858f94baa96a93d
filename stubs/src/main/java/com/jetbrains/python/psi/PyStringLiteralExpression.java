// Stand-in for the Python plug-in's string literal element.
package com.jetbrains.python.psi;

public interface PyStringLiteralExpression extends PyLiteralExpression {
}
