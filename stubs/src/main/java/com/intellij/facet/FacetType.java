// Stand-in for the host's facet type: the kind of an add-on configuration of a module, registered as an extension.
package com.intellij.facet;

import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class FacetType {
  public static final ExtensionPointName<FacetType> EP_NAME = ExtensionPointName.create("com.intellij.facetType");

  private final FacetTypeId id;
  private final String stringId;

  protected FacetType(FacetTypeId id, String stringId) {
    this.id = id;
    this.stringId = stringId;
  }

  public final FacetTypeId getId() { return id; }

  public final String getStringId() { return stringId; }
}
