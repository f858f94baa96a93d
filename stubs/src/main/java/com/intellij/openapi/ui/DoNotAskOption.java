// Stand-in for the host's "do not ask again" option of a dialog.
package com.intellij.openapi.ui;

public interface DoNotAskOption {
  boolean isToBeShown();

  void setToBeShown(boolean toBeShown, int exitCode);

  boolean canBeHidden();

  boolean shouldSaveOptionsOnCancel();

  String getDoNotShowMessage();

  abstract class Adapter implements DoNotAskOption {
    public abstract void rememberChoice(boolean isSelected, int exitCode);

    public boolean isSelectedByDefault() { return false; }

    @Override
    public boolean isToBeShown() { return !isSelectedByDefault(); }

    @Override
    public void setToBeShown(boolean toBeShown, int exitCode) { rememberChoice(!toBeShown, exitCode); }

    @Override
    public boolean canBeHidden() { return true; }

    @Override
    public boolean shouldSaveOptionsOnCancel() { return false; }

    /**
     * Fixed English text here; the host takes it from its localized message bundle.
     */
    @Override
    public String getDoNotShowMessage() { return "Do not ask again"; }
  }
}
