// Stand-in for the embedded browser's drag data.
package org.cef.callback;

public interface CefDragData {
}
