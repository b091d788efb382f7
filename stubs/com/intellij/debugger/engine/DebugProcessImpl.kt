// Stand-in for the host IDE's debugger engine on real JDI: it launches the debuggee JVM for a main
// class with JDI's launching connector and the current class path, calls the position-manager
// factories that plugin.xml names while the debuggee is still suspended, and then one manager
// thread takes JDI events and scheduled commands until the debuggee ends.
package com.intellij.debugger.engine

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.DebuggerSession
import com.intellij.debugger.PositionManagerFactory
import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.events.DebuggerCommandImpl
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.engine.requests.RequestManagerImpl
import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.PluginXml
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.sun.jdi.ArrayType
import com.sun.jdi.Bootstrap
import com.sun.jdi.ClassLoaderReference
import com.sun.jdi.ClassObjectReference
import com.sun.jdi.ClassType
import com.sun.jdi.InvocationException
import com.sun.jdi.Method
import com.sun.jdi.ObjectReference
import com.sun.jdi.PrimitiveValue
import com.sun.jdi.ReferenceType
import com.sun.jdi.StackFrame
import com.sun.jdi.StringReference
import com.sun.jdi.ThreadReference
import com.sun.jdi.VMDisconnectedException
import com.sun.jdi.Value
import com.sun.jdi.VirtualMachine
import com.sun.jdi.event.ClassPrepareEvent
import com.sun.jdi.event.EventSet
import com.sun.jdi.event.LocatableEvent
import com.sun.jdi.event.StepEvent
import com.sun.jdi.request.EventRequest
import com.sun.jdi.request.StepRequest
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

interface DebugProcess {
  val project: Project
}

/** Debugs `mainClass` (with its arguments after spaces), which runs behind the debugger agent, in [session]. */
class DebugProcessImpl(override val project: Project, mainClass: String, session: XDebugSession = XDebugSession()) : UserDataHolderBase(), DebugProcess {
  private val commands = LinkedBlockingQueue<DebuggerCommandImpl>()
  /** Values made through JDI, kept from collection until their thread's next event. */
  private val keptValues = mutableListOf<Pair<ThreadReference, ObjectReference>>()
  private val connector = Bootstrap.virtualMachineManager().defaultConnector()
  /**
   * The debuggee is launched as soon as this object is built, whereas IntelliJ's DebugProcessImpl
   * makes no connection in its constructor and attaches the virtual machine later for its session.
   */
  val virtualMachine: VirtualMachine = connector.launch(connector.defaultArguments().also {
    // The agent's main stands in for its premain: it is loaded first and then runs the program.
    it.getValue("main").setValue("com.intellij.rt.debugger.agent.DebuggerAgent $mainClass")
    it.getValue("options").setValue("-cp " + System.getProperty("java.class.path"))
  })
  val requestsManager = RequestManagerImpl(this)
  val xdebugProcess: XDebugProcess? = XDebugProcess(session)
  val debuggerContext = DebuggerContextImpl(DebuggerManagerThreadImpl(commands))

  /** The debuggee's output so far. */
  val output = StringBuffer()
  var breakpointCheckMethods: List<Method> = emptyList()
    private set
  private val drains = with(virtualMachine.process()) { listOf(inputStream, errorStream) }.map { stream ->
    thread { stream.bufferedReader().forEachLine { println(it); output.append(it).append('\n') } }
  }
  private val managerThread = thread(start = false, name = "DebuggerManagerThread") { processEvents() }

  init {
    DebuggerManagerEx.getInstanceEx(project).sessions += DebuggerSession(this)
    for (factory in PluginXml.classes("debugger.positionManagerFactory", "implementation")) {
      (factory.getDeclaredConstructor().newInstance() as PositionManagerFactory).createPositionManager(this)
    }
    managerThread.start()
  }

  /** Waits until the debuggee has ended and returns its exit code. */
  fun waitFor(): Int {
    managerThread.join()
    drains.forEach { it.join() }
    return virtualMachine.process().waitFor()
  }

  fun areBreakpointsMuted() = xdebugProcess!!.session.areBreakpointsMuted()

  fun setIsUnderBreakpointCheckFn(enterBreakpointCheck: Method, checkIsDone: Method) {
    breakpointCheckMethods = listOf(enterBreakpointCheck, checkIsDone)
  }

  /**
   * Without [context], a prepared class of that name (in [classLoader], if given); with it, the class
   * is loaded and prepared in the debuggee with `Class.forName(name, true, classLoader)`.
   */
  fun findClass(context: EvaluationContext?, className: String, classLoader: ClassLoaderReference?): ReferenceType? {
    if (context == null) {
      return virtualMachine.classesByName(className).firstOrNull { it.isPrepared && (classLoader == null || it.classLoader() == classLoader) }
    }
    val thread = (context as EvaluationContextImpl).suspendContext.eventThread!!
    val classType = virtualMachine.classesByName("java.lang.Class").single() as ClassType
    val forName = classType.concreteMethodByName("forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;")
    val arguments = listOf(virtualMachine.mirrorOf(className), virtualMachine.mirrorOf(true), classLoader)
    return try {
      (classType.invokeMethod(thread, forName, arguments, ObjectReference.INVOKE_SINGLE_THREADED) as ClassObjectReference).reflectedType()
    }
    catch (e: InvocationException) {
      null
    }
  }

  /** A new array of the loaded array type [typeName] in the debuggee, kept from collection until [thread]'s next event. */
  fun mirrorOfArray(typeName: String, values: List<Value?>, thread: ThreadReference): ObjectReference {
    val array = (virtualMachine.classesByName(typeName).single() as ArrayType).newInstance(values.size)
    array.disableCollection()
    keptValues += thread to array
    array.setValues(values)
    return array
  }

  /** Steps [stepThread] with the usual step filters; each step event goes to [hint]. */
  fun doStep(suspendContext: SuspendContextImpl, stepThread: ThreadReference, size: Int, depth: Int, hint: RequestHint, commandToken: Any?, suspendPolicy: Int) {
    val manager = virtualMachine.eventRequestManager()
    manager.deleteEventRequests(manager.stepRequests().filter { it.thread() == stepThread })
    manager.createStepRequest(stepThread, size, depth).apply {
      // The excluded packages are fixed here, while IntelliJ takes them from the stepping filters
      // in its debugger settings.
      listOf("java.*", "jdk.*", "sun.*", "com.intellij.rt.*").forEach(::addClassExclusionFilter)
      addCountFilter(1)
      setSuspendPolicy(suspendPolicy)
      putProperty(RequestHint::class.java, hint)
      enable()
    }
  }

  private fun processEvents() {
    try {
      while (true) {
        while (true) (commands.poll() ?: break).action()
        processEventSet(virtualMachine.eventQueue().remove(10) ?: continue)
      }
    }
    catch (e: VMDisconnectedException) {
      DebuggerManagerEx.getInstanceEx(project).sessions.removeIf { it.process == this }
    }
  }

  private fun processEventSet(eventSet: EventSet) {
    for (event in eventSet) {
      val thread = (event as? LocatableEvent)?.thread() ?: (event as? ClassPrepareEvent)?.thread()
      keptValues.removeIf { (keptFor, value) -> (keptFor == thread).also { if (it) value.enableCollection() } }
      val context = SuspendContextImpl(this, thread)
      try {
        val requestor = event.request()?.getProperty(Requestor::class.java)
        when {
          event is ClassPrepareEvent -> (requestor as ClassPrepareRequestor).processClassPrepare(this, event.referenceType())
          event is StepEvent -> {
            val hint = event.request().getProperty(RequestHint::class.java) as RequestHint
            virtualMachine.eventRequestManager().deleteEventRequest(event.request())
            when (val depth = hint.getNextStepDepth(context)) {
              StepRequest.STEP_INTO, StepRequest.STEP_OVER, StepRequest.STEP_OUT ->
                doStep(context, event.thread(), hint.size, depth, hint, null, hint.getExplicitSuspendPolicy())
              else -> paused(context)
            }
          }
          requestor is FilteredRequestor && requestor.processLocatableEvent(SuspendContextCommandImpl(context), event as LocatableEvent) -> paused(context)
        }
      }
      catch (e: VMDisconnectedException) {
        throw e
      }
      catch (e: Exception) {
        Logger.getInstance(DebugProcessImpl::class.java).error("Failed to process $event", e)
      }
    }
    // Every event set is resumed once it is handled, even after paused, so the debuggee never
    // stays suspended; IntelliJ keeps it suspended until the user resumes or steps.
    eventSet.resume()
  }

  /** Prints and records the pause, lets the session's listeners act, then resumes as a user pressing Resume would. */
  private fun paused(context: SuspendContextImpl) {
    val frame = context.frameProxy!!
    val variables = frame.visibleVariables()
    val values = frame.getValues(variables)
    val locals = variables.joinToString { variable ->
      variable.name() + "=" + when (val value = values[variable]) {
        is StringReference -> "\"${value.value()}\""
        is PrimitiveValue -> value.toString()
        else -> value?.type()?.name()
      }
    }
    xdebugProcess!!.session.positionReached("${frame.location().sourceName()}:${frame.location().lineNumber()} {$locals}")
  }
}

class DebuggerContextImpl(val managerThread: DebuggerManagerThreadImpl?)

class DebuggerManagerThreadImpl(private val commands: LinkedBlockingQueue<DebuggerCommandImpl>) {
  fun schedule(command: DebuggerCommandImpl) {
    commands += command
  }
}

class SuspendContextImpl(val debugProcess: DebugProcessImpl, val eventThread: ThreadReference?) {
  val frameProxy: StackFrame? get() = eventThread?.frame(0)
}

/** Says at each step event how to go on: a step depth steps again, 0 or [STOP] pauses there. */
open class RequestHint(thread: ThreadReference, suspendContext: SuspendContextImpl, val size: Int, depth: Int, methodFilter: Any?) {
  /**
   * Always STOP unless a subclass overrides it, so a step pauses at its first step event;
   * IntelliJ's hint checks the new location and its filters to decide whether to step on.
   */
  open fun getNextStepDepth(context: SuspendContextImpl): Int = STOP

  open fun getExplicitSuspendPolicy(): Int = EventRequest.SUSPEND_EVENT_THREAD

  companion object {
    const val STOP = -100
  }
}
