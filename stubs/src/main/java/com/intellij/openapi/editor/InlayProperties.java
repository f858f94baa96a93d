// Stand-in for the host's properties of a new inlay: where it relates to and whether soft wraps may split at it.
package com.intellij.openapi.editor;

public final class InlayProperties {
  private boolean relatesToPrecedingText;
  private boolean disableSoftWrapping;

  public InlayProperties relatesToPrecedingText(boolean value) { relatesToPrecedingText = value; return this; }

  public InlayProperties disableSoftWrapping(boolean value) { disableSoftWrapping = value; return this; }

  public boolean isRelatedToPrecedingText() { return relatesToPrecedingText; }

  public boolean isSoftWrappingDisabled() { return disableSoftWrapping; }
}
