// Stand-in for the host's clipboard of PSI elements (files and directories copied or cut in a view).
package com.intellij.ide;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiElement;

public class PsiCopyPasteManager {
  private PsiElement[] myElements;
  private boolean myCopied;

  public static PsiCopyPasteManager getInstance() { return ApplicationManager.getApplication().getService(PsiCopyPasteManager.class); }

  public synchronized void setElements(PsiElement[] elements, boolean copied) {
    myElements = elements;
    myCopied = copied;
  }

  /** The elements on the clipboard, or null; isCopied[0] tells whether they were copied rather than cut. */
  public synchronized PsiElement[] getElements(boolean[] isCopied) {
    if (isCopied != null && isCopied.length > 0) isCopied[0] = myCopied;
    return myElements;
  }

  public synchronized void clear() { myElements = null; }
}
