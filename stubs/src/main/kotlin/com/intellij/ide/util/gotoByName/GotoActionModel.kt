// Stand-in for the host's model of the find-action popup: its items and the actions they wrap.
package com.intellij.ide.util.gotoByName

import com.intellij.openapi.actionSystem.AnAction

class GotoActionModel {
  class MatchedValue(val value: Any, val pattern: String)
  class ActionWrapper(val action: AnAction)
}
