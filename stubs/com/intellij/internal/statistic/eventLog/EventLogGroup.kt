// Stand-in for the host IDE platform's usage statistics: each event is printed and kept for a caller to read.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class EventLogGroup(val id: String, val version: Int) {
  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>) = VarargEventId(this, eventId, fields.toSet())
}

class VarargEventId(private val group: EventLogGroup, private val eventId: String, private val fields: Set<EventField<*>>) {
  /**
   * Unlike the platform's statistics recorder, this stub prints each event to standard output and
   * keeps it in the shared logged list.
   */
  fun log(project: Project, vararg pairs: EventPair<*>) {
    require(pairs.all { it.field in fields }) { "Field not registered for $eventId" }
    val data = pairs.associate { it.field.name to it.data }
    logged += LoggedEvent(group.id, eventId, data)
    println("[statistics] ${group.id} $eventId $data")
  }

  companion object {
    val logged = CopyOnWriteArrayList<LoggedEvent>()
  }
}

data class LoggedEvent(val group: String, val event: String, val data: Map<String, Any?>)
