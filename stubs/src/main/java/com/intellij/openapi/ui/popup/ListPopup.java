// Stand-in for the host's popup that shows a list of choices.
package com.intellij.openapi.ui.popup;

public interface ListPopup extends JBPopup {
}
