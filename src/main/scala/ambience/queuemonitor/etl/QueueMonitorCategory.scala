/*
 * Collects the queue monitor step builders, builds a step category from their step types, and
 * registers the builders and their translation bundle.
 */
package ambience
package queuemonitor.etl

import etl.*

/**
 * The QueueMonitor ETL node category's complete config.
 */
object QueueMonitorCategory extends ETLNodeCategory:

	lazy val all: List[Builder] = List(
		JobQueueQuery
	)

	lazy val definition: ETLStepCategory =
		// Step types follow the order of all.
		ETLStepCategory("Category.queuemonitor", all.map { builder =>
			builder.stepType
		})

	def register(): Unit =
		for builder <- all
		do StepBuilderRegistry.register(builder)

		StepBuilderRegistry.addI18N("queuemonitor-etl")
