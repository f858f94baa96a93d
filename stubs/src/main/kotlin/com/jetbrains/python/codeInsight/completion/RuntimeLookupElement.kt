// Stand-in for the Python plug-in's completion item from a running interpreter: a lookup element with the prefix matcher it is shown under.
package com.jetbrains.python.codeInsight.completion

import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.LookupElement

class RuntimeLookupElement(val element: LookupElement, val prefixMatcher: PrefixMatcher)
