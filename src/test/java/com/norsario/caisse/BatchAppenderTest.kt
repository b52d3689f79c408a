package com.norsario.caisse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.BatchAppender
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class BatchAppenderTest {
    private fun run(appender: BatchAppender, initial: Any?): Result<Any?> {
        var outcome: Result<Any?>? = null
        suspend { appender(initial) }.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        return outcome!!
    }

    @Test
    fun emptyBatchAnswersTheInitialValueAndAnItemFails() {
        assertEquals("début", run(BatchAppender(emptyList(), ArrayList()), "début").getOrThrow())
        assertTrue(run(BatchAppender(listOf("ligne"), ArrayList()), "début").exceptionOrNull() is IllegalStateException)
    }
}
