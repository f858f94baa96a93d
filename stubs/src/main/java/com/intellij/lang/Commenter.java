// Stand-in for the host's comment syntax of a language.
package com.intellij.lang;

public interface Commenter {
  String getLineCommentPrefix();
  String getBlockCommentPrefix();
  String getBlockCommentSuffix();
}
