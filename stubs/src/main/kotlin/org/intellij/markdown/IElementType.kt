// Stand-in for the markdown library's node type: a name.
package org.intellij.markdown

open class IElementType(val name: String) {
  override fun toString(): String = name
}
