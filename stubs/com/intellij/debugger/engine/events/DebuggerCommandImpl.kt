// Stand-in for the host IDE's debugger commands, run on the debugger's manager thread.
package com.intellij.debugger.engine.events

import com.intellij.debugger.engine.SuspendContextImpl

abstract class DebuggerCommandImpl {
  abstract fun action()
}

/**
 * Here this is not a DebuggerCommandImpl and has no action to run, unlike IntelliJ's, which is one
 * and runs its context action on the manager thread.
 */
open class SuspendContextCommandImpl(val suspendContext: SuspendContextImpl?)
