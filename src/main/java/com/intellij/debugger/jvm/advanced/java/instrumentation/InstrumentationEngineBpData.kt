/*
 * Links a technical breakpoint's handler to the agent method it stops in, named by method name
 * plus JVM descriptor so that overloads stay apart.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.sun.jdi.Method

/**
 * A technical breakpoint on the agent's method [methodName][descriptor]; [method] is set once it is found.
 */
internal class InstrumentationEngineBpData(
  val filteredRequestor: FilteredRequestor,
  val methodName: String,
  val descriptor: String,
) {
  var method: Method? = null
}
