// Stand-in for the host's completion popup: the items it shows.
package com.intellij.codeInsight.lookup;

import java.util.List;

public interface Lookup {
  List<LookupElement> getItems();
}
