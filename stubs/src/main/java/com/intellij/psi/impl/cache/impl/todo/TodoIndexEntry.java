// Stand-in for the host's key of the TODO index: a TODO pattern and its case sensitivity.
package com.intellij.psi.impl.cache.impl.todo;

public record TodoIndexEntry(String pattern, boolean caseSensitive) {
}
