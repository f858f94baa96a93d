// Stand-in for the host's plug-in loader: reads every META-INF/plugin.xml on the class path and keeps
// what it declares (services, extensions, actions, listeners) for the stand-in host to hand out.
package com.intellij.ide.plugins

import com.intellij.openapi.application.Application
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginRegistry {
  class Declaration(val tag: String, val attributes: Map<String, String>, val element: Element)

  private val services = mutableMapOf<String, String>()
  private val extensionDeclarations = mutableMapOf<String, MutableList<Declaration>>()
  private val extensionInstances = mutableMapOf<String, List<Any>>()
  val actionElements = mutableListOf<Element>()
  val listenerDeclarations = mutableListOf<Declaration>()
  private var loaded = false

  val application: Application by lazy { load(); Application() }

  @Synchronized
  fun load() {
    if (loaded) return
    loaded = true
    val urls = PluginRegistry::class.java.classLoader.getResources("META-INF/plugin.xml")
    for (url in urls) {
      val doc = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      for (ext in doc.documentElement.children("extensions")) {
        val ns = ext.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
        for (e in ext.children()) {
          val decl = Declaration(e.tagName, e.attributeMap(), e)
          when (e.tagName) {
            "applicationService", "projectService" -> {
              val level = if (e.tagName == "applicationService") "application" else "project"
              // Only serviceImplementation is read; the host also honors testServiceImplementation
              // and headlessImplementation, and a declaration giving only those is dropped here.
              val impl = decl.attributes["serviceImplementation"] ?: continue
              services["$level:" + (decl.attributes["serviceInterface"] ?: impl)] = impl
            }
            else -> extensionDeclarations.getOrPut("$ns.${e.tagName}") { mutableListOf() }.add(decl)
          }
        }
      }
      doc.documentElement.children("actions").forEach { actionElements += it.children() }
      for (group in doc.documentElement.children("applicationListeners") + doc.documentElement.children("projectListeners")) {
        group.children("listener").forEach { listenerDeclarations += Declaration(group.tagName, it.attributeMap(), it) }
      }
    }
  }

  fun serviceImplementation(level: String, serviceInterface: String): String? { load(); return services["$level:$serviceInterface"] }

  fun declarations(pointName: String): List<Declaration> { load(); return extensionDeclarations[pointName].orEmpty() }

  @Synchronized
  fun extensions(pointName: String): List<Any> {
    load()
    return extensionInstances.getOrPut(pointName) {
      // Extensions keep class path and file order; the host also sorts them by their order
      // attribute.
      declarations(pointName).mapNotNull { decl ->
        val className = decl.attributes["implementation"] ?: decl.attributes["implementationClass"]
                        ?: decl.attributes["instance"] ?: decl.attributes["className"] ?: return@mapNotNull null
        if (pointName in languageBeanPoints) return@mapNotNull com.intellij.lang.LanguageExtensionPoint<Any>(decl.attributes["language"], className)
        try {
          instantiate(Class.forName(className, true, PluginRegistry::class.java.classLoader), emptyList())
        }
        catch (e: java.lang.reflect.InvocationTargetException) {
          // An extension whose constructor says it does not apply here is left out, as the host does.
          if (e.targetException is com.intellij.openapi.extensions.ExtensionNotApplicableException) null else throw e
        }
      }
    }
  }

  /** The host's points whose extensions are language beans (LanguageExtensionPoint) that make their implementation on first use. */
  private val languageBeanPoints = setOf("com.intellij.lang.psiStructureViewFactory")

  /** Registers an extension at run time, as the host's test framework does. */
  @Synchronized
  fun registerExtension(pointName: String, extension: Any) {
    extensionInstances[pointName] = extensions(pointName) + extension
  }

  /** Creates [cls] through a constructor whose parameters [arguments] fill, or its object instance. */
  fun instantiate(cls: Class<*>, arguments: List<Any>): Any {
    cls.declaredFields.firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == cls }
      ?.let { it.isAccessible = true; return it.get(null) }
    for (ctor in cls.declaredConstructors.sortedByDescending { it.parameterCount }) {
      val args = ctor.parameterTypes.map { type -> arguments.firstOrNull { type.isInstance(it) } }
      if (args.any { it == null }) continue
      ctor.isAccessible = true
      return ctor.newInstance(*args.toTypedArray())
    }
    error("Can't create ${cls.name}: no constructor takes ${arguments.map { it.javaClass.simpleName }}")
  }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  private fun Element.attributeMap(): Map<String, String> =
    (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
}
