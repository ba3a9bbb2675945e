/*
 * Bridges recorder calls from the Flutter channel to the recording service and the local streaming
 * server. Start and stop requests become intents with START or STOP actions aimed at
 * RecordingForegroundService, and each is answered right after it is dispatched. Listing active
 * recordings and building playback URLs go through offMain, which replies on the given result.
 * Creating the handler also registers the streaming server's recording-directory resolver, which
 * reads the recordings root from Flutter's shared preferences.
 */
package com.example.iptv_client

import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Handles the recorder MethodChannel: starting and stopping recordings,
 * reporting active recordings and building playback URLs.
 */
class RecorderChannelHandler(
    private val context: Context,
    private val offMain: OffMainReplier = OffMainReplier.shared,
) : MethodChannel.MethodCallHandler {

    init {
        // Lets the streaming server map a recording id to its directory under the
        // configured recordings root; answers only when that directory holds a
        // recording file or playlist.
        LocalStreamingServer.setRecordingDirResolver { id ->
            val raw = context.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE,
            ).getString("flutter.tivra.recordings_dir", null)
            // The resolver returns null when no root is saved, when the id leads outside the root,
            // or when neither file exists.
            raw?.let { recordingDirUnder(it, id) }?.takeIf {
                File(it, "recording.ts").exists() ||
                    File(it, "index.m3u8").exists()
            }?.absolutePath
        }
    }

    private fun recordingDirUnder(root: String, id: String): File? = try {
        val base = File(root, "").canonicalFile
        val dir = File(base, id).canonicalFile
        // The trailing separator keeps a sibling such as /data/rec2 from passing as inside
        // /data/rec; a root of / already ends with one, so it stays /.
        val prefix = base.path.let { if (it.endsWith(File.separator)) it else it + File.separator }
        // Canonical paths resolve "..", so with root /data/rec an id of ../etc gives /data/etc,
        // which fails the prefix test and yields null.
        dir.takeIf { it.path.startsWith(prefix) }
    } catch (e: java.io.IOException) {
        // A failure to canonicalize is treated the same as no matching directory.
        null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startRecording" -> {
                val url = call.argument<String>("url")
                val outputPath = call.argument<String>("outputPath")
                // Blank strings are rejected as well as missing ones, and in that case no intent
                // is sent.
                if (url.isNullOrBlank() || outputPath.isNullOrBlank()) {
                    result.error("INVALID_ARGS", "url and outputPath are required", null)
                    return
                }
                val intent = Intent(context, RecordingForegroundService::class.java).apply {
                    action = "com.tivra.recorder.START"
                    putExtra("url", url)
                    putExtra("outputPath", outputPath)
                    call.argument<String>("channelName")?.let {
                        putExtra("channelName", it)
                    }
                    call.argument<String>("title")?.let {
                        putExtra("title", it)
                    }
                }
                ForegroundStarter.start(context, intent)
                // Success is sent as soon as the start is requested, without waiting for the
                // service to begin recording.
                result.success(true)
            }
            "stopRecording" -> {
                val intent = Intent(context, RecordingForegroundService::class.java).apply {
                    action = "com.tivra.recorder.STOP"
                    // A missing recordingId only leaves out the extra; the stop intent is still
                    // sent.
                    call.argument<String>("recordingId")?.let {
                        putExtra("recordingId", it)
                    }
                    // Who issued this stop; calls through this channel come from the user.
                    putExtra("stoppedBy", "user")
                }
                context.startService(intent)
                result.success(null)
            }
            "getActiveRecording" -> result.success(RecordingForegroundService.currentOutputPath)
            "getActiveRecordings" -> offMain.run(result) {
                ActiveRecordings.channelMaps()
            }
            "getStreamingUrl" -> {
                val recordingId = call.argument<String>("recordingId")
                if (recordingId.isNullOrBlank()) {
                    result.error("INVALID_ARGS", "recordingId is required", null)
                } else {
                    // Building the URL may block, so it runs off the main thread.
                    offMain.run(result) {
                        LocalStreamingServer.recordingPlaybackUrlFor(recordingId)
                    }
                }
            }
            else -> result.notImplemented()
        }
    }
}
