// Stand-in for the host's collector of completion variants; the stand-in host shows no completion popup.
package com.intellij.codeInsight.completion;

public abstract class CompletionResultSet {
}
