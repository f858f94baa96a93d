// Stand-in for the Python plug-in's candidate of an auto-import: what is imported, from where and how.
package com.jetbrains.python.codeInsight.imports;

import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.QualifiedName;
import com.jetbrains.python.psi.PyImportElement;

public class ImportCandidateHolder {
  private final PsiNamedElement importable;
  private final PsiFileSystemItem file;
  private final PyImportElement importElement;
  private final QualifiedName path;
  private final String asName;

  public ImportCandidateHolder(PsiNamedElement importable, PsiFileSystemItem file, PyImportElement importElement, QualifiedName path, String asName) {
    this.importable = importable;
    this.file = file;
    this.importElement = importElement;
    this.path = path;
    this.asName = asName;
  }

  public PsiNamedElement getImportable() { return importable; }
  public PsiFileSystemItem getFile() { return file; }
  public PyImportElement getImportElement() { return importElement; }
  public QualifiedName getPath() { return path; }
  public String getAsName() { return asName; }

  /** The import as shown to the user, e.g. "from a.b import c", or "import a.b" for a module (its file is what is imported). */
  public String getPresentableText() {
    String name = importable == null || importable == file ? null : importable.getName();
    String text = path == null ? name : (name == null ? "import " + path : "from " + path + " import " + name);
    return asName == null ? text : text + " as " + asName;
  }
}
