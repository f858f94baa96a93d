// Stand-in for the Python plug-in's extension offering a fix for a statement that seems to have no effect.
package com.jetbrains.python.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.jetbrains.python.psi.PyExpressionStatement;

public interface PyStatementEffectQuickFixProvider {
  LocalQuickFix getQuickFix(PyExpressionStatement expressionStatement);
}
