// Stand-in for the host IDE platform's project and plug-in loading: the project creates the
// listeners that the plug-in's META-INF/plugin.xml registers, and keeps per-project services.
package com.intellij.openapi.project

import com.intellij.openapi.util.UserDataHolderBase
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class Project(val name: String) : UserDataHolderBase() {
  /** The project listeners that plugin.xml names, created for this project. */
  val listeners: List<Any> = PluginXml.classes("listener", "class").map { it.getConstructor(Project::class.java).newInstance(this) }
}

/** The plug-in's registrations, read from META-INF/plugin.xml on the class path. */
object PluginXml {
  private val document by lazy {
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(javaClass.getResourceAsStream("/META-INF/plugin.xml"))
  }

  fun classes(tag: String, attribute: String): List<Class<*>> {
    val nodes = document.getElementsByTagName(tag)
    return (0 until nodes.length).map { Class.forName((nodes.item(it) as Element).getAttribute(attribute)) }
  }
}
