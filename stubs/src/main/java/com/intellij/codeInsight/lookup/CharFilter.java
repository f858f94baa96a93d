// Stand-in for the host's filter deciding what a character typed into the completion popup does.
package com.intellij.codeInsight.lookup;

public abstract class CharFilter {
  public enum Result { ADD_TO_PREFIX, SELECT_ITEM_AND_FINISH_LOOKUP, HIDE_LOOKUP }

  public abstract Result acceptChar(char c, int prefixLength, Lookup lookup);
}
