// Stand-in for the host's extended range marker: a range with an id that stays the same while it lives.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.RangeMarker;

public interface RangeMarkerEx extends RangeMarker {
  long getId();
}
