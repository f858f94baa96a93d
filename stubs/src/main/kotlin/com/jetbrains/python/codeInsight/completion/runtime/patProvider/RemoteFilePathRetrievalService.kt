// Stand-in for the Python plug-in's source of path completions from a remote interpreter's file system.
package com.jetbrains.python.codeInsight.completion.runtime.patProvider

import com.intellij.codeInsight.completion.CompletionParameters
import com.jetbrains.python.codeInsight.completion.RuntimeLookupElement

interface RemoteFilePathRetrievalService {
  fun retrieveRemoteFileLookupElements(parameters: CompletionParameters): Map<String, RuntimeLookupElement>
}
