// Stand-in for the host's source of completion variants for a text field; the stand-in host shows no completion popup.
package com.intellij.util.textCompletion;

public interface TextCompletionProvider {
}
