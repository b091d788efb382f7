// Stand-in for the host IDE's debugger settings: the suspend policies.
package com.intellij.debugger.settings

object DebuggerSettings {
  const val SUSPEND_ALL = "SuspendAll"
  const val SUSPEND_THREAD = "SuspendThread"
}
