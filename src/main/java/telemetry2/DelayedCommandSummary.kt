/*
 * Suspends on the pipeline's delay scheduler, then enqueues a CommandSummary carrying the given
 * generation and version.
 */
package telemetry2

 internal suspend fun EventPipeline.delayedCommandSummary(
     generation: Long,
     version: Long
 ) {
     dependencies.delayScheduler.delay(10_000L) // 10 seconds
     enqueueInternal(
         CommandSummary(
             generation,
             version
         )
     )
 }
