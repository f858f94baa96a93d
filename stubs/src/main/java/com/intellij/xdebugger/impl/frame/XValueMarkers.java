// Stand-in for the host's value markers of a debug session: labels the user put on values.
package com.intellij.xdebugger.impl.frame;

import com.intellij.xdebugger.frame.XValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XValueMarkers {
  private final Map<XValue, String> markers = new ConcurrentHashMap<>();

  public String getMarkup(XValue value) { return markers.get(value); }

  public void markValue(XValue value, String label) { markers.put(value, label); }
}
