// Stand-in for the host's builder of message dialogs; the stand-in host shows no dialogs.
package com.intellij.openapi.ui;

import javax.swing.Icon;

public abstract class MessageDialogBuilder<T extends MessageDialogBuilder<T>> {
  protected final String title;
  protected final String message;
  protected String yesText;
  protected String noText;
  protected Icon icon;
  protected DoNotAskOption doNotAskOption;

  protected MessageDialogBuilder(String title, String message) {
    this.title = title;
    this.message = message;
  }

  public static YesNo yesNo(String title, String message) { return new YesNo(title, message); }

  @SuppressWarnings("unchecked")
  public T yesText(String yesText) { this.yesText = yesText; return (T)this; }

  @SuppressWarnings("unchecked")
  public T noText(String noText) { this.noText = noText; return (T)this; }

  @SuppressWarnings("unchecked")
  public T icon(Icon icon) { this.icon = icon; return (T)this; }

  @SuppressWarnings("unchecked")
  public T doNotAsk(DoNotAskOption option) { this.doNotAskOption = option; return (T)this; }

  public static final class YesNo extends MessageDialogBuilder<YesNo> {
    private YesNo(String title, String message) { super(title, message); }

    /**
     * Always throws here, where the host shows the yes/no dialog and returns whether Yes was
     * chosen.
     */
    public boolean guessWindowAndAsk() { throw new UnsupportedOperationException("stand-in host: no dialogs: " + title); }

    public boolean ask(Object project) { return guessWindowAndAsk(); }
  }
}
