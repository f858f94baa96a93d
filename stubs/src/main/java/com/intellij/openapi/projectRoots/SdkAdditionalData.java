// Stand-in for the host's extra data an SDK type keeps for an SDK.
package com.intellij.openapi.projectRoots;

public interface SdkAdditionalData {
}
