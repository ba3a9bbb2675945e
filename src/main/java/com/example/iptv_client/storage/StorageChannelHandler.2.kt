package com.example.iptv_client.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Flutter → Native 저장소 메서드 채널 핸들러.
 */
class StorageChannelHandler(
    private val ctx: Context,
    val mgr: StorageManager,
    private val scope: CoroutineScope,
) : MethodChannel.MethodCallHandler {

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "prepareMigration" -> {
        val role = parseRole(call)
        mgr.prepareMigration(role)
        result.success(null)
      }
      "commitMigration" -> {
        val role = parseRole(call)
        val uri = call.argument<String>("uri")
        mgr.commitMigration(role, uri)
        result.success(null)
      }
      "abortMigration" -> {
        val role = parseRole(call)
        mgr.abortMigration(role)
        result.success(null)
      }
      "clearMigration" -> {
        mgr.clearMigration()
        result.success(null)
      }
      "getCurrentTarget" -> {
        scope.launch {
          val role = parseRole(call)
          result.success(mgr.currentTargetMap(role, quotaCheck))
        }
      }
      "checkQuota" -> {
        scope.launch {
          val role = parseRole(call)
          result.success(quotaCheck.quotaSnapshotMap(role))
        }
      }
      "getLastSnapshot" -> result.success(mgr.currentTargetMap(StorageRole.DB))
      "restartProcessGracefully" -> {
        // The barrier starts before the kill is scheduled.
        mgr.startRestartLaunchBarrier()
        // Defaults to 300 ms when delayMs is absent.
        val delay = call.argument<Int>("delayMs") ?: 300
        android.os.Handler(android.os.Looper.getMainLooper())
            .postDelayed({
              // A failed restart is only logged, because the reply has already been sent by then.
              try {
                StorageManager.restartProcessByKillSelf(ctx, 0)
              } catch (t: Throwable) {  Log.w("StorageCh",
                  "self-kill restart failed: ${t.message}")
              }
            }, delay.toLong())
        // waitedMs is 0 because this reply goes out at once, before the delayed kill runs.
        result.success(mapOf(
            "stoppingScheduled" to true,
            "restartScheduled" to true,
            "mainKillScheduled" to true,
            "waitedMs" to 0,
            "cancelReason" to null,
            "stopErrors" to emptyList<String>(),
        ))
      }

      "setSafTarget" -> setSafTarget(call, result)
      "getStorageSnapshot" -> result.success(
        StorageSnapshot(
            availableTypes = mgr.availableTargetTypes(),
            current = currentTargetMap(StorageRole.DB),
            recommendedType = mgr.recommendedTargetType(),
          ).toMap()
      )
      "hasPrivateFallback" -> result.success(mgr.hasPrivateFallback())
      "getRolePolicies" -> result.success(StorageRole.values().map { rolePolicyMap(it) })
      "migrateRole" -> migrateRole(call, result)
      else -> result.notImplemented()
    }
  }

  private fun setSafTarget(call: MethodCall, result: MethodChannel.Result) {
    val role = parseRole(call)
    val args = call.arguments as? Map<*, *>
    val uriString = args?.get("uriString") as? String
    // Falls back to a fixed label when the caller sends no display name.
    val displayName = args?.get("displayName") as? String ?: "USB drive"
    // A null or empty uriString is answered synchronously with success=false rather than an error,
    // so callers must check the "success" key.
    if (uriString.isNullOrEmpty()) {
      result.success(mapOf("success" to false, "error" to "uriString missing"))
      return
    }
    // Every path below replies exactly once, always via Dispatchers.Main, whichever dispatcher the
    // scope uses.
    scope.launch {
      try {
        // SAF URI 의 읽기/쓰기 영구 권한을 확보한 뒤 대상으로 등록한다.
        ctx.contentResolver.takePersistableUriPermission(
            Uri.parse(uriString),
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        mgr.setSafTarget(role, uriString, displayName)
        val target = mgr.activeTarget(role)
        val available = target?.isAvailable() ?: false
        // A null target counts as unavailable, and the new registration is cleared so an unusable
        // target does not stay active for the role.
        if (!available) {
          // 등록된 대상을 사용할 수 없으면 해제하고 실패를 알린다.
          mgr.clearTarget(role)
          withContext(Dispatchers.Main) {
            result.success(mapOf("success" to false, "error" to "target not available"))
          }
        } else {
          withContext(Dispatchers.Main) {
            result.success(mapOf("success" to true))
          }
          // Emitted only after the reply, and only when the target is available.
          emitCurrentTarget(role)
        }
      } catch (e: Throwable) {
        // Any failure, including a refused persistable permission, becomes success=false carrying
        // the exception message.
        Log.w("TivraStorageCh", "setSafTarget failed: " + e.message)
        withContext(Dispatchers.Main) {
          result.success(mapOf("success" to false, "error" to e.message))
        }
      }
    }
  }

}
