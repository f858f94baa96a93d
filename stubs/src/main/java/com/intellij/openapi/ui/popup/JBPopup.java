// Stand-in for the host's popup window.
package com.intellij.openapi.ui.popup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import javax.swing.JComponent;

public interface JBPopup {
  void showUnderneathOf(Component component);
  void showInBestPositionFor(com.intellij.openapi.editor.Editor editor);
  void show(com.intellij.ui.awt.RelativePoint point);
  void addListener(JBPopupListener listener);
  void setMinimumSize(Dimension size);
  void closeOk(InputEvent e);
  void cancel();
  boolean isDisposed();
  JComponent getContent();
}
