package com.example.iptv_client

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs blocking channel calls on a background worker and replies on the
 * main thread.
 *
 * Replies on both success and failure paths, including when the worker
 * rejects the task.
 */
class OffMainReplier(
    private val worker: Executor,
    private val postToMain: (Runnable) -> Unit,
) {
    companion object {
        /** The production instance: a small fixed pool of daemon threads
         *  and the process main looper, built lazily. */
        val shared: OffMainReplier by lazy {
            val mainHandler = Handler(Looper.getMainLooper())
            val poolNumber = AtomicInteger()
            // Daemon threads keep the pool from holding the process open. At most two blocking
            // calls run at once; the rest queue.
            val pool = Executors.newFixedThreadPool(2) { runnable ->
                Thread(runnable, "TivraChannelIo-${poolNumber.incrementAndGet()}")
                    .apply { isDaemon = true }
            }
            OffMainReplier(pool) { action ->
                if (!mainHandler.post(action)) {
                    Log.w("TivraChannelIo", "main looper gone; reply dropped")
                }
            }
        }
    }

    /** Runs [work] on the worker and delivers its value (or a
     *  NATIVE_ERROR) to [result] on the main thread. At most one reply
     *  ever reaches [result]: reply posting is funnelled through
     *  [reply]'s single-use CAS. Worker rejection replies from the
     *  caller thread instead of dropping the call. */
    fun run(result: MethodChannel.Result, work: () -> Any?) {
        val replied = AtomicBoolean(false)
        fun reply(f: (MethodChannel.Result) -> Unit) {
            // The first caller wins the flag; any later reply attempt is dropped before it is
            // posted.
            if (!replied.compareAndSet(false, true)) return
            postToMain(Runnable { f(result) })
        }
        try {
            worker.execute {
                val value = try {
                    work()
                } catch (t: Throwable) {
                    reply {
                        it.error("NATIVE_ERROR", "${t.javaClass.simpleName}: ${t.message}", null)
                    }
                    return@execute
                }
                reply { it.success(value) }
            }
        } catch (t: Throwable) {
            // A rejected task must still reach the Dart side through the
            // single-reply funnel.
            reply { it.error("NATIVE_ERROR", "worker unavailable: ${t.javaClass.simpleName}", null) }
        }
    }
}
