// Stand-in for the host's index of the facets a project's modules have; the stand-in host's modules have none.
package com.intellij.facet;

import com.intellij.openapi.project.Project;

public class ProjectFacetManager {
  public static ProjectFacetManager getInstance(Project project) { return new ProjectFacetManager(); }

  public boolean hasFacets(FacetTypeId typeId) { return false; }
}
