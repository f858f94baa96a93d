// Stand-in for the embedded browser's receiver of a string it computes, such as the page source.
package org.cef.callback;

public interface CefStringVisitor {
  void visit(String string);
}
