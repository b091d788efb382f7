// Stand-in for the host IDE platform's debug session: muting, pauses and their listeners.
package com.intellij.xdebugger

import java.util.concurrent.CopyOnWriteArrayList

interface XDebugSessionListener {
  fun breakpointsMuted(muted: Boolean) {}

  fun sessionPaused() {}
}

class XDebugSession {
  private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()

  @Volatile
  private var muted = false

  /** Each pause so far: file, line and the visible locals' values. */
  val pauses = CopyOnWriteArrayList<String>()

  fun addSessionListener(listener: XDebugSessionListener) {
    listeners += listener
  }

  fun areBreakpointsMuted() = muted

  fun setBreakpointsMuted(muted: Boolean) {
    this.muted = muted
    listeners.forEach { it.breakpointsMuted(muted) }
  }

  /** The debuggee paused: printed, recorded, and the listeners may act before it is resumed. */
  fun positionReached(description: String) {
    // The platform's positionReached takes a suspend context; this stub takes a plain description
    // string instead.
    pauses += description
    println("[pause] $description")
    listeners.forEach { it.sessionPaused() }
  }
}

class XDebugProcess(val session: XDebugSession)

/** An expression as the user typed it. */
class XExpression(val expression: String)
