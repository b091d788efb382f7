// Stand-in for the host IDE's debugger request interfaces.
package com.intellij.debugger.requests

import com.intellij.debugger.engine.DebugProcess
import com.sun.jdi.ReferenceType

/** Whoever a debugger request is made for; the events of the request go to it. */
interface Requestor

interface ClassPrepareRequestor : Requestor {
  fun processClassPrepare(debuggerProcess: DebugProcess, referenceType: ReferenceType)
}

interface RequestManager
