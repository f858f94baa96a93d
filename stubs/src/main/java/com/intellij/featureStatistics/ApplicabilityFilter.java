// Stand-in for the host's filter that decides whether the productivity features of a group apply to a project.
package com.intellij.featureStatistics;

import com.intellij.openapi.project.Project;

public interface ApplicabilityFilter {
  String getPrefix();

  boolean isApplicable(String featureId, Project project);
}
