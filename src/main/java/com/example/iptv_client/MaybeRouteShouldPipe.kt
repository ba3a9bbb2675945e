package com.example.iptv_client

import com.example.iptv_client.storage.RawPathStorage
import com.example.iptv_client.storage.StorageTarget

// Pipe when the target has no writable raw path (an SMB share has none).
internal suspend fun maybeRouteShouldPipe(target: StorageTarget): Boolean = (target as? RawPathStorage)?.isRawWritable() != true
