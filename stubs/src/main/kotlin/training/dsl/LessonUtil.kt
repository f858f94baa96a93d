// Stand-in for the host's lesson text helpers.
package training.dsl

/** The text without its mnemonic marker ("_Split" and "&Split" give "Split"). */
fun dropMnemonic(text: String): String = text.replaceFirst("_", "").replaceFirst("&", "")
