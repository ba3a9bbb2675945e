package com.example.iptv_client

import com.example.iptv_client.storage.RawPathStorage
import com.example.iptv_client.storage.StorageTarget

// Pipe when the target's raw path is not writable.
internal suspend fun maybeRouteShouldPipe(target: StorageTarget): Boolean = !(target as RawPathStorage).isRawWritable()
