// Stand-in for the host Python plug-in's PSI element that owns a scope (a file, function or class).
package com.jetbrains.python.codeInsight.controlflow;

import com.intellij.psi.PsiElement;

public interface ScopeOwner extends PsiElement {
}
