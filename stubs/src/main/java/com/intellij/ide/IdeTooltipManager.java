// Stand-in for the host's tooltip manager: shows a tooltip in a popup over its component.
package com.intellij.ide;

import javax.swing.Popup;
import javax.swing.PopupFactory;
import java.awt.Point;

public class IdeTooltipManager {
  private static final IdeTooltipManager INSTANCE = new IdeTooltipManager();

  public static IdeTooltipManager getInstance() { return INSTANCE; }

  public java.awt.Color getTextBackground(boolean awtTooltip) { return javax.swing.UIManager.getColor("ToolTip.background"); }

  public IdeTooltip show(IdeTooltip tooltip, boolean now, boolean animationEnabled) {
    Point point = new Point(tooltip.getPoint());
    if (tooltip.getComponent().isShowing()) {
      Point origin = tooltip.getComponent().getLocationOnScreen();
      point.translate(origin.x, origin.y);
    }
    // Both flags are ignored and the popup opens at once, whereas IntelliJ delays it unless now is
    // true.
    Popup popup = PopupFactory.getSharedInstance().getPopup(tooltip.getComponent(), tooltip.getTipComponent(), point.x, point.y);
    popup.show();
    tooltip.setHider(popup::hide);
    return tooltip;
  }
}
