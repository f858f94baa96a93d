// Stand-in for the host's id of a facet type.
package com.intellij.facet;

public final class FacetTypeId {
  private final String id;

  public FacetTypeId(String id) { this.id = id; }

  @Override
  public String toString() { return id; }
}
