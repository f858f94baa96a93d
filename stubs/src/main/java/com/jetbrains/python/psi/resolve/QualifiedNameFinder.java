// Stand-in for the Python plug-in's finder of the path a symbol is imported by; the stand-in host resolves no Python modules.
package com.jetbrains.python.psi.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.QualifiedName;

/**
 * findCanonicalImportPath always gives null in this stub, while the Python plug-in computes a path
 * for symbols it can resolve.
 */
public final class QualifiedNameFinder {
  /** The canonical import path of the symbol as seen from the file, or null where it is not known. */
  public static QualifiedName findCanonicalImportPath(PsiElement symbol, PsiElement foothold) { return null; }
}
