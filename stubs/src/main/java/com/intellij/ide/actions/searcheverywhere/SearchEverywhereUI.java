// Stand-in for the host's Search Everywhere popup panel.
package com.intellij.ide.actions.searcheverywhere;

import javax.swing.JPanel;

public class SearchEverywhereUI extends JPanel {
}
