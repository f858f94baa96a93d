// Stand-in for the host's record of the keyboard modifiers held over a diff viewer.
package com.intellij.diff.tools.util;

public class KeyboardModifierListener {
  private boolean ctrlPressed, shiftPressed, altPressed;

  /**
   * Set by hand here; the host's listener follows key events in the editors.
   */
  public void setModifiers(boolean ctrl, boolean shift, boolean alt) { ctrlPressed = ctrl; shiftPressed = shift; altPressed = alt; }
  public boolean isCtrlPressed() { return ctrlPressed; }
  public boolean isShiftPressed() { return shiftPressed; }
  public boolean isAltPressed() { return altPressed; }
}
