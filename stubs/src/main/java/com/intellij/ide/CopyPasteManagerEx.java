// Stand-in for the host's clipboard with its history: the contents set through it, newest first.
package com.intellij.ide;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ide.CopyPasteManager;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

public class CopyPasteManagerEx extends CopyPasteManager {
  private final List<Transferable> myHistory = new ArrayList<>();

  public static CopyPasteManagerEx getInstanceEx() { return ApplicationManager.getApplication().getService(CopyPasteManagerEx.class); }

  @Override
  public void setContents(Transferable content) {
    synchronized (myHistory) {
      myHistory.remove(content);
      // History grows without bound here, whereas IntelliJ trims it to the configured clipboard
      // history size.
      myHistory.add(0, content);
    }
    super.setContents(content);
  }

  public Transferable[] getAllContents() {
    synchronized (myHistory) { return myHistory.toArray(new Transferable[0]); }
  }

  public void removeContent(Transferable content) {
    synchronized (myHistory) { myHistory.remove(content); }
  }
}
