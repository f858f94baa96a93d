// Stand-in for the host's choice of the UI a lesson task highlights and waits for: a component, a list item or a part of a component.
package training.dsl

import training.ui.LearningUiHighlightingManager
import java.awt.Component
import java.awt.Rectangle

class HighlightTriggerParametersContext(val options: LearningUiHighlightingManager.HighlightingOptions) {
  var componentFinder: ((Component) -> Boolean)? = null
    private set
  var componentPartFinder: ((Component) -> Rectangle?)? = null
    private set
  var listItemFinder: ((Any) -> Boolean)? = null
    private set

  inline fun <reified T : Component> component(noinline finder: (T) -> Boolean) = findComponent(T::class.java, finder)

  inline fun <reified T : Component> componentPart(noinline part: (T) -> Rectangle?) = findComponentPart(T::class.java, part)

  fun <T : Component> findComponent(type: Class<T>, finder: (T) -> Boolean) {
    componentFinder = { type.isInstance(it) && finder(type.cast(it)) }
  }

  fun <T : Component> findComponentPart(type: Class<T>, part: (T) -> Rectangle?) {
    componentPartFinder = { if (type.isInstance(it)) part(type.cast(it)) else null }
  }

  fun listItem(finder: (Any) -> Boolean) { listItemFinder = finder }
}
