/*
 * Holds two nullable callbacks, volatile so the worker thread sees what the JS bridge sets.
 */
package com.valrelin.devicesession

/**
 * Process-wide hand-over to the JS side; the JS bridge sets the consumers.
 */
object SessionSignals {
    @Volatile
    var onCommand: ((String) -> Unit)? = null

    @Volatile
    var onUnpair: ((String) -> Unit)? = null
}
