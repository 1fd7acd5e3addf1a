package telemetry2

/** Wall clock in epoch milliseconds. */
internal object Clock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
