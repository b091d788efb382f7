// Stand-in for the host IDE platform's breakpoint interfaces.
package com.intellij.xdebugger.breakpoints

import com.intellij.xdebugger.XExpression

interface XBreakpoint<P> {
  val isEnabled: Boolean
  val conditionExpression: XExpression?
  val logExpressionObject: XExpression?
}

interface XBreakpointListener<B : XBreakpoint<*>> {
  /**
   * The platform's listener also has breakpointAdded and breakpointRemoved; this stub has only the
   * change callback.
   */
  fun breakpointChanged(breakpoint: B)
}
