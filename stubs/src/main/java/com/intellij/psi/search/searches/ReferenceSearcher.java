// Stand-in for the host's reference searcher extension: adds further searches for references to an element.
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiReference;
import com.intellij.util.Query;

import java.util.Collection;

public interface ReferenceSearcher {
  Collection<? extends Query<? extends PsiReference>> collectSearchRequests(ReferencesSearch.SearchParameters parameters);
}
