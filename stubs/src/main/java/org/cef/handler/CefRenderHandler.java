// Stand-in for the embedded browser's off-screen render handler: where to draw and what was painted.
package org.cef.handler;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.ByteBuffer;
import org.cef.browser.CefBrowser;
import org.cef.callback.CefDragData;

public interface CefRenderHandler {
  Rectangle getViewRect(CefBrowser browser);
  boolean getScreenInfo(CefBrowser browser, CefScreenInfo screenInfo);
  Point getScreenPoint(CefBrowser browser, Point viewPoint);
  double getDeviceScaleFactor(CefBrowser browser);
  void onPopupShow(CefBrowser browser, boolean show);
  void onPopupSize(CefBrowser browser, Rectangle size);
  void onPaint(CefBrowser browser, boolean popup, Rectangle[] dirtyRects, ByteBuffer buffer, int width, int height);
  boolean onCursorChange(CefBrowser browser, int cursorType);
  boolean startDragging(CefBrowser browser, CefDragData dragData, int mask, int x, int y);
  void updateDragCursor(CefBrowser browser, int operation);
}
