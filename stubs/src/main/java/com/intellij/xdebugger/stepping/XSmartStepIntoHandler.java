// Stand-in for the host's smart step into: lists the calls at a position and steps into one.
package com.intellij.xdebugger.stepping;

import com.intellij.xdebugger.XSourcePosition;
import java.util.List;

public abstract class XSmartStepIntoHandler<V extends XSmartStepIntoVariant> {
  public abstract List<V> computeSmartStepVariants(XSourcePosition position);

  public abstract void startStepInto(V variant);

  public abstract String getPopupTitle(XSourcePosition position);
}
