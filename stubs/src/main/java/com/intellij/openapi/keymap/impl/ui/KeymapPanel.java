// Stand-in for the host's keymap settings page.
package com.intellij.openapi.keymap.impl.ui;

import javax.swing.JPanel;

public class KeymapPanel extends JPanel {
}
