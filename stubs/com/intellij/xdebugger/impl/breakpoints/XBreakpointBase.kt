// Stand-in for the host IDE platform's breakpoint: a line breakpoint whose setters emit the change
// to the project's breakpoint listeners, as the host does.
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointListener
import java.io.File

/** A breakpoint on the 0-based [line] of [file]. */
open class XBreakpointBase<Self, P, S>(val project: Project, val file: File, val line: Int) : XBreakpoint<P> {
  /**
   * Setting the same value here still emits a change, while the platform's setEnabled emits only
   * when the state flips.
   */
  override var isEnabled = true
    set(value) = changed { field = value }

  override var conditionExpression: XExpression? = null
    set(value) = changed { field = value }

  override var logExpressionObject: XExpression? = null
    set(value) = changed { field = value }

  private fun changed(change: () -> Unit) {
    change()
    emitBreakpointChanged()
  }

  @Suppress("UNCHECKED_CAST")
  fun emitBreakpointChanged() {
    project.listeners.filterIsInstance<XBreakpointListener<*>>().forEach { (it as XBreakpointListener<XBreakpoint<*>>).breakpointChanged(this) }
  }
}
