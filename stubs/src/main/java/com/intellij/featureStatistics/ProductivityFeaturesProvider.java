// Stand-in for the host's source of productivity feature descriptions (resource files) and their filters.
package com.intellij.featureStatistics;

import java.util.List;

public abstract class ProductivityFeaturesProvider {
  public List<String> getXmlFilesUrls() { return List.of(); }

  public ApplicabilityFilter[] getApplicabilityFilters() { return new ApplicabilityFilter[0]; }
}
