/*
 * Checks BatchAppender by invoking it from a suspend lambda started on the calling thread. It
 * should append each item to the output in order, nulls included, after what the output already
 * held, and finish with its initial argument.
 */
package com.norsario.caisse

import org.junit.Assert.assertEquals
import org.junit.Test
import unnamed.BatchAppender
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class BatchAppenderTest {
    private fun run(appender: BatchAppender, initial: Any?): Result<Any?> {
        var outcome: Result<Any?>? = null
        suspend { appender(initial) }.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        // The !! throws a NullPointerException if the coroutine suspends instead of finishing at
        // once.
        return outcome!!
    }

    @Test
    fun eachItemIsAppendedInOrderAndTheInitialValueAnswered() {
        val output = arrayListOf<Any?>("avant")
        assertEquals("début", run(BatchAppender(listOf("ligne", null), output), "début").getOrThrow())
        assertEquals(listOf("avant", "ligne", null), output)
    }
}
