// Stand-in for the host's popup event: which popup, and whether it closed with OK.
package com.intellij.openapi.ui.popup;

public class LightweightWindowEvent {
  private final JBPopup popup;
  private final boolean ok;

  public LightweightWindowEvent(JBPopup popup, boolean ok) { this.popup = popup; this.ok = ok; }
  public LightweightWindowEvent(JBPopup popup) { this(popup, false); }

  public JBPopup asPopup() { return popup; }
  public boolean isOk() { return ok; }
}
