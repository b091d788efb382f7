// Stand-in for the host IDE's debugger request manager: JDI requests made and deleted per requestor,
// and the instrumentation state linked to a breakpoint.
package com.intellij.debugger.engine.requests

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.InstrumentationBreakpointState
import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.debugger.requests.RequestManager
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.sun.jdi.Location
import com.sun.jdi.request.BreakpointRequest
import com.sun.jdi.request.ClassPrepareRequest
import com.sun.jdi.request.EventRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RequestManagerImpl(private val debugProcess: DebugProcessImpl) : RequestManager {
  private val requests = ConcurrentHashMap<Requestor, MutableList<EventRequest>>()
  private val instrumentationInfo = ConcurrentHashMap<Requestor, InstrumentationBreakpointState>()
  private val manager get() = debugProcess.virtualMachine.eventRequestManager()

  /** The request is made for classes matching [pattern] and is not enabled yet. */
  fun createClassPrepareRequest(requestor: ClassPrepareRequestor, pattern: String): ClassPrepareRequest? =
    register(requestor, manager.createClassPrepareRequest().apply {
      addClassFilter(pattern)
      setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
    })

  fun createBreakpointRequest(requestor: FilteredRequestor, location: Location): BreakpointRequest =
    register(requestor, manager.createBreakpointRequest(location).apply {
      // Unlike the host's request manager, which also adds the requestor's count, class and
      // instance filters here, this stub sets only the suspend policy, and SUSPEND_THREAD or any
      // other policy becomes SUSPEND_EVENT_THREAD.
      setSuspendPolicy(if (requestor.getSuspendPolicy() == DebuggerSettings.SUSPEND_ALL) EventRequest.SUSPEND_ALL else EventRequest.SUSPEND_EVENT_THREAD)
    })

  private fun <T : EventRequest> register(requestor: Requestor, request: T): T {
    request.putProperty(Requestor::class.java, requestor)
    requests.computeIfAbsent(requestor) { CopyOnWriteArrayList() } += request
    return request
  }

  fun enableRequest(request: EventRequest) = request.enable()

  /** Deletes every request made for [requestor]. */
  fun deleteRequest(requestor: Requestor) {
    requests.remove(requestor)?.let { manager.deleteEventRequests(it) }
  }

  fun addInstrumentationInfo(requestor: Requestor, state: InstrumentationBreakpointState) {
    instrumentationInfo[requestor] = state
  }

  fun getInstrumentationInfo(requestor: Requestor): InstrumentationBreakpointState? = instrumentationInfo[requestor]

  fun deleteInstrumentationInfoFor(requestor: Requestor) {
    instrumentationInfo.remove(requestor)
  }
}
