/*
 * Answers the channel call with folder names under the key "folders".
 */
package com.example.iptv_client.storage

import io.flutter.plugin.common.MethodChannel

fun MethodChannel.Result.replySmbFolders(folders: List<String>) {
    success(mapOf("folders" to folders))
}
