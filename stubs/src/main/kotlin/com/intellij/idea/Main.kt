// Stand-in for the host IDE's entry point: placeholder until the host stand-in grows.
package com.intellij.idea

object Main {
  @JvmStatic
  fun main(args: Array<String>) {}
}
