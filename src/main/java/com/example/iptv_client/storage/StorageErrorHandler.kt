/*
 * Logs uncaught exceptions from coroutines whose context carries this handler, under a fixed tag.
 */
package com.example.iptv_client.storage

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler

internal val storageErrorHandler = CoroutineExceptionHandler { _, throwable ->
    Log.e("TivraStorageCh", "Uncaught storage coroutine error", throwable)
}
