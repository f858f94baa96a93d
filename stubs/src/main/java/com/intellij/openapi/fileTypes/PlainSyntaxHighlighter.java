// Stand-in for the host's highlighter of plain text: highlights nothing.
package com.intellij.openapi.fileTypes;

/**
 * Its lexer call throws here, unlike the host's, which has a lexer.
 */
public class PlainSyntaxHighlighter implements SyntaxHighlighter {
}
