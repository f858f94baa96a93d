// Stand-in for the host's disposal tree: children are disposed with their parent, last registered first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

  @JvmStatic fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }
  @JvmStatic fun newDisposable(debugName: String): Disposable = newDisposable()

  @JvmStatic @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    if (parent in disposed) { dispose(child); return }
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty().reversed()
    }
    kids.forEach { dispose(it) }
    disposable.dispose()
  }

  /** Disposes the children of [disposable] that [predicate] accepts, last registered first; the parent stays. */
  @JvmStatic
  fun disposeChildren(disposable: Disposable, predicate: ((Disposable) -> Boolean)?) {
    val kids = synchronized(this) {
      val all = children[disposable].orEmpty()
      val chosen = all.filter { predicate == null || predicate(it) }
      if (chosen.size == all.size) children.remove(disposable) else all.let { (it as MutableList).removeAll(chosen) }
      chosen.reversed()
    }
    kids.forEach { dispose(it) }
  }

  @JvmStatic @Synchronized fun isDisposed(disposable: Disposable): Boolean = disposable in disposed
  @JvmStatic fun tryRegister(parent: Disposable, child: Disposable): Boolean { register(parent, child); return !isDisposed(parent) }
}
