// Stand-in for the host's reference search: finds references to an element through the registered searchers.
package com.intellij.psi.search.searches;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ReferencesSearch {
  public static final ExtensionPointName<ReferenceSearcher> SEARCHER_EP = ExtensionPointName.create("com.intellij.referencesSearch");

  public static class SearchParameters {
    private final PsiElement elementToSearch;
    private final SearchScope scope;
    private final boolean ignoreAccessScope;

    public SearchParameters(PsiElement elementToSearch, SearchScope scope, boolean ignoreAccessScope) {
      this.elementToSearch = elementToSearch;
      this.scope = scope;
      this.ignoreAccessScope = ignoreAccessScope;
    }

    public PsiElement getElementToSearch() { return elementToSearch; }
    public SearchScope getScopeDeterminedByUser() { return scope; }
    /**
     * Returns the user's scope unchanged; IntelliJ narrows it to the element's use scope unless
     * the access scope is ignored.
     */
    public SearchScope getEffectiveSearchScope() { return scope; }
    public boolean isIgnoreAccessScope() { return ignoreAccessScope; }
  }

  public static Query<PsiReference> search(SearchParameters parameters) {
    return new Query<>() {
      @Override
      public Collection<PsiReference> findAll() {
        List<PsiReference> result = new ArrayList<>();
        for (ReferenceSearcher searcher : SEARCHER_EP.getExtensionList()) {
          for (Query<? extends PsiReference> q : searcher.collectSearchRequests(parameters)) result.addAll(q.findAll());
        }
        return result;
      }

      @Override
      public Iterator<PsiReference> iterator() { return findAll().iterator(); }
    };
  }
}
