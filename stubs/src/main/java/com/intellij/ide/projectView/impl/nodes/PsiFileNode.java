// Stand-in for the host's project view node of a file; only its sort key by extension is used here.
package com.intellij.ide.projectView.impl.nodes;

public final class PsiFileNode {
  private PsiFileNode() {}

  public static final class ExtensionSortKey implements Comparable<ExtensionSortKey> {
    private final String myExtension;

    public ExtensionSortKey(String extension) { myExtension = extension; }

    @Override
    public int compareTo(ExtensionSortKey o) { return myExtension.compareToIgnoreCase(o.myExtension); }
  }
}
