// Stand-in for the host's clipboard: the system clipboard, or a private one where there is no display.
package com.intellij.openapi.ide;

import com.intellij.openapi.application.ApplicationManager;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

public class CopyPasteManager {
  private final Clipboard clipboard =
    GraphicsEnvironment.isHeadless() ? new Clipboard("stand-in host") : Toolkit.getDefaultToolkit().getSystemClipboard();

  private final java.util.List<ContentChangedListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public static CopyPasteManager getInstance() { return ApplicationManager.getApplication().getService(com.intellij.ide.CopyPasteManagerEx.class); }

  public void setContents(Transferable content) {
    Transferable old = getContents();
    // Unlike the host, which also keeps each content in its clipboard history, this stub only sets
    // the clipboard.
    clipboard.setContents(content, null);
    for (ContentChangedListener listener : listeners) listener.contentChanged(old, content);
  }

  public void addContentChangedListener(ContentChangedListener listener, com.intellij.openapi.Disposable parentDisposable) {
    listeners.add(listener);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  @FunctionalInterface
  public interface ContentChangedListener extends java.util.EventListener {
    void contentChanged(Transferable oldTransferable, Transferable newTransferable);
  }
  public Transferable getContents() { return clipboard.getContents(null); }
  /** The clipboard's data in the given flavor, or null when it has none. */
  @SuppressWarnings("unchecked")
  public <T> T getContents(java.awt.datatransfer.DataFlavor flavor) {
    Transferable contents = getContents();
    try {
      return contents != null && contents.isDataFlavorSupported(flavor) ? (T)contents.getTransferData(flavor) : null;
    }
    catch (java.awt.datatransfer.UnsupportedFlavorException | java.io.IOException e) {
      return null;
    }
  }
}
