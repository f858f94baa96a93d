// Stand-in for the host's dotted name (a.b.c) as its components.
package com.intellij.psi.util;

import java.util.List;

public final class QualifiedName {
  private final List<String> components;

  private QualifiedName(List<String> components) { this.components = List.copyOf(components); }

  public static QualifiedName fromDottedString(String refName) { return new QualifiedName(List.of(refName.split("\\."))); }

  public static QualifiedName fromComponents(List<String> components) { return new QualifiedName(components); }

  public List<String> getComponents() { return components; }

  @Override public String toString() { return String.join(".", components); }
  @Override public boolean equals(Object o) { return o instanceof QualifiedName q && q.components.equals(components); }
  @Override public int hashCode() { return components.hashCode(); }
}
