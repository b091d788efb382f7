/*
 * Hooks the engine's technical breakpoints into every debug process the host creates; returning
 * null adds no position manager to that process.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.PositionManager
import com.intellij.debugger.PositionManagerFactory
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl

/**
 * Called by the host for every debug process; used only to install the engine's technical
 * breakpoints, so it gives no position manager.
 */
class InstrumentationBpFakePositionManagerFactory : PositionManagerFactory() {
  override fun createPositionManager(process: DebugProcess): PositionManager? {
    (process as DebugProcessImpl).addInstrumentationEngineBreakpoints()
    return null
  }
}
