// Stand-in for the host's scaled font.
package com.intellij.util.ui;

import java.awt.Font;
import javax.swing.UIManager;

public class JBFont extends Font {
  private JBFont(Font font) { super(font); }

  public static JBFont create(Font font) { return font instanceof JBFont ? (JBFont)font : new JBFont(font); }
  public static JBFont label() {
    Font font = UIManager.getFont("Label.font");
    return create(font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 13));
  }
  public static JBFont regular() { return label(); }
  public static JBFont small() { return label().lessOn(2f); }
  public static JBFont medium() { return label().lessOn(1f); }
  public static JBFont h4() { return label().asBold(); }

  /**
   * The step is applied unscaled here; the host's JBFont scales it to the UI first.
   */
  public JBFont lessOn(float size) { return create(deriveFont(getSize2D() - size)); }
  public JBFont biggerOn(float size) { return create(deriveFont(getSize2D() + size)); }
  public JBFont asBold() { return create(deriveFont(Font.BOLD)); }
  public JBFont asPlain() { return create(deriveFont(Font.PLAIN)); }
  public JBFont asItalic() { return create(deriveFont(Font.ITALIC)); }
}
