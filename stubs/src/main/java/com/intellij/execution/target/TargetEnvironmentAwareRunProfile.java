// Stand-in for the host's run profile that may run on a run target.
package com.intellij.execution.target;

import com.intellij.execution.configurations.RunProfile;

public interface TargetEnvironmentAwareRunProfile extends RunProfile {
  String getDefaultTargetName();
  void setDefaultTargetName(String targetName);
  LanguageRuntimeType<?> getDefaultLanguageRuntimeType();
  boolean canRunOn(TargetEnvironmentConfiguration target);
}
