/*
 * Drives the storage method channel that MainActivity registers, one call at a time, and checks
 * each reply plus the onTargetChanged events sent back toward Dart. setUp puts the host hooks, the
 * documents provider and a removable volume backed by a cache folder in place before the activity
 * is built, so the channel finds them. Each call pumps the main looper until its reply lands.
 * Events queue in toDart and are taken oldest first by targetChanged. The tests cover USB, tree
 * and SMB targets, ranged streaming from the loopback server, recordings, migration and restart.
 */
package com.example.iptv_client.storage

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.UserHandle
import android.provider.DocumentsContract
import com.example.iptv_client.LocalStreamingServer
import com.example.iptv_client.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.StorageVolumeBuilder
import stubs.ExternalStorageDocuments
import stubs.Host

/**
 * The storage channel as MainActivity registers it, called as the Dart side calls it. SMB runs
 * against the Samba that .ci/run starts (stubs/samba), named by -Dtivra.smb.server.
 */
@RunWith(RobolectricTestRunner::class)
class StorageChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var messenger: BinaryMessenger
    /**
     * Every method sent toward Dart, with its arguments, in arrival order; copy-on-write, so a
     * scan never fails while an entry is being added.
     */
    private val toDart = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Any?>>()
    /**
     * Wiped and recreated on construction, and JUnit builds a fresh instance for each test, so
     * every test starts with an empty folder.
     */
    private val usbDir = File(app.cacheDir, "usb").apply { deleteRecursively(); mkdirs() }

    /**
     * Read on construction, so every test fails at once when the property is absent, rather than
     * partway through a call.
     */
    private val smb = System.getProperty("tivra.smb.server")
        ?: error("tivra.smb.server is not set: .ci/run starts stubs/samba/start.sh and passes it")
    /**
     * Pairs in extra come after the base map, so `+` lets them override a key, as "password" to
     * "wrong" does.
     */
    private fun smbArgs(vararg extra: Pair<String, Any?>) =
        mapOf("server" to smb, "share" to "media", "username" to "tivra", "password" to "tivra-pass") + extra

    @Before
    fun setUp() {
        // Order matters: storage state is reset and the provider and volume are in place before
        // the activity registers the channel.
        Host.install()
        StorageManager.resetForTest()
        ExternalStorageDocuments.install()
        // Volume id ABCD-1234 resolves to usbDir, so tree and document URIs on that volume land in
        // files under it.
        ExternalStorageDocuments.volumes["ABCD-1234"] = usbDir
        val sm = app.getSystemService(android.os.storage.StorageManager::class.java)
        // The same uuid is registered with the system StorageManager as mounted, removable and
        // non-primary; listStorageVolumes reports it with this name and path.
        shadowOf(sm).addStorageVolume(
            StorageVolumeBuilder("usb1", usbDir, "USB stick", UserHandle.of(0), "mounted")
                .setIsPrimary(false).setIsRemovable(true).setFsUuid("ABCD-1234").build(),
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messenger = activity.getFlutterEngine()!!.dartExecutor
        // Only method invocations are recorded, and their result callbacks are never answered.
        messenger.dart = object : BinaryMessenger.DartSide {
            override fun onInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result?) {
                toDart.add(method to arguments)
            }
            override fun onEvent(channel: String, event: Any?) {}
            override fun onEventError(channel: String, code: String, message: String?, details: Any?) {}
            override fun onEndOfStream(channel: String) {}
        }
    }

    /**
     * Returns the reply, or throws the AssertionError built for an error or notImplemented reply,
     * so a failure names its method.
     */
    private fun call(method: String, args: Any? = null): Any? {
        // NONE marks "no reply yet", because null is a valid success value.
        val reply = AtomicReference<Any?>(NONE)
        messenger.call(CHANNEL, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set(result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply.set(AssertionError("$method: error $errorCode $errorMessage"))
            override fun notImplemented() = reply.set(AssertionError("$method: notImplemented"))
        })
        // A handler may reply only after work posted back to the main thread, so the looper is
        // pumped until the reply is set.
        idleUntil(method) { reply.get() !== NONE }
        return reply.get().also { if (it is AssertionError) throw it }
    }

    @Suppress("UNCHECKED_CAST")
    private fun map(method: String, args: Any? = null) = call(method, args) as Map<String, Any?>

    /**
     * Idles the main looper and sleeps 5 ms between checks so other threads progress; after 30 s
     * it fails, naming what it waited for.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun targetChanged(): Map<String, Any?> {
        // Removes the oldest onTargetChanged event, so an event left unconsumed by one step is
        // what the next targetChanged returns.
        idleUntil("onTargetChanged") { toDart.any { it.first == "onTargetChanged" } }
        return toDart.removeAt(toDart.indexOfFirst { it.first == "onTargetChanged" }).second as Map<String, Any?>
    }

    private fun get(url: String, range: String): Pair<Int, ByteArray> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.setRequestProperty("Range", range)
        return c.responseCode to c.inputStream.use { it.readBytes() }
    }

    /**
     * Grants the root of ABCD-1234 as a tree and consumes its event; the returned URI is compared
     * against later reports.
     */
    private fun pickUsbTree(): String {
        val uri = ExternalStorageDocuments.treeUri("ABCD-1234").toString()
        assertEquals(mapOf("success" to true), map("setSafTarget", mapOf("uriString" to uri, "displayName" to "Stick")))
        assertEquals("saf", targetChanged()["type"])
        return uri
    }

    @Test
    fun usbTargetPerRoleIsSetReportedAndCleared() {
        val set = map("setUsbTarget", mapOf("role" to "buffer", "volumeUuid" to "ABCD-1234", "displayName" to "Stick"))
        assertEquals(mapOf("success" to true, "error" to null), set)
        val changed = targetChanged()
        assertEquals(listOf("buffer", "usb", true), listOf(changed["role"], changed["type"], changed["available"]))
        // Setting the target creates Download/TIVRA/tivra-recordings on the volume, and
        // getCurrentTarget reports Download/TIVRA as rootRel.
        assertTrue(File(usbDir, "Download/TIVRA/tivra-recordings").isDirectory)

        val current = map("getCurrentTarget", mapOf("role" to "buffer"))
        assertEquals(listOf("usb", "Download/TIVRA", true), listOf(current["type"], current["rootRel"], current["available"]))
        // Only the buffer role was set, so recordings still reports none.
        assertEquals("none", map("getCurrentTarget", mapOf("role" to "recordings"))["type"])

        assertEquals(mapOf("ok" to true), map("clearTarget", mapOf("role" to "buffer")))
        assertEquals("none", targetChanged()["type"])
        // Without volumeUuid the call fails; setSafTarget without uriString names the missing
        // argument.
        assertEquals(false, map("setUsbTarget", mapOf("role" to "buffer"))["success"])
        assertEquals(mapOf("success" to false, "error" to "uriString missing"), map("setSafTarget", mapOf("role" to "buffer")))
    }

    @Test
    fun smbTargetKeepsItsPasswordAndRefusesTheBuffer() {
        assertEquals(true, map("setSmbTarget", smbArgs("subPath" to "Recordings"))["success"])
        val changed = targetChanged()
        assertEquals(listOf("smb", true, true), listOf(changed["type"], changed["available"], changed["hasPassword"]))
        // The stored password is handed back in clear.
        assertEquals("tivra-pass", map("getSmbPasswordForSync")["password"])

        // The keep-password sentinel keeps the stored password; restoring needs a real one.
        val keep = smbArgs("subPath" to "Movies", "password" to "__TIVRA_KEEP_EXISTING_PW__")
        assertEquals(true, map("setSmbTarget", keep)["success"])
        targetChanged()
        assertEquals("tivra-pass", map("getSmbPasswordForSync")["password"])
        // restoreSmbTarget refuses the sentinel, so it needs the actual password.
        assertEquals(mapOf("success" to false, "error" to "bad args"), map("restoreSmbTarget", keep))
        assertEquals(true, map("restoreSmbTarget", smbArgs())["success"])
        assertEquals("smb://$smb/media", targetChanged()["displayName"])

        // A wrong password fails the connection, and the buffer role refuses SMB, so the buffer
        // role has no password to return.
        assertEquals(false, map("setSmbTarget", smbArgs("password" to "wrong"))["success"])
        assertEquals(false, map("setSmbTarget", smbArgs("role" to "buffer"))["success"])
        assertEquals(mapOf("password" to null), map("getSmbPasswordForSync", mapOf("role" to "buffer")))
    }

    @Test
    fun volumesAreListedAndThePickerOpens() {
        @Suppress("UNCHECKED_CAST")
        fun usb() = (call("listStorageVolumes") as List<Map<String, Any?>>).single { it["uuid"] == "ABCD-1234" }
        assertEquals(listOf("USB stick", usbDir.path, true, false), usb().let { listOf(it["name"], it["path"], it["isRemovable"], it["hasGrant"]) })

        // The picker opens at the volume's root document, whose id is the uuid plus a colon,
        // percent-encoded in the URI.
        assertEquals(mapOf("launched" to true), map("openSafPicker", mapOf("volumeUuid" to "ABCD-1234")))
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.action)
        assertEquals(
            "content://com.android.externalstorage.documents/document/ABCD-1234%3A",
            started.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java).toString(),
        )

        val picked = pickUsbTree()
        // After the grant, the volume reports hasGrant and the granted tree URI.
        assertEquals(listOf(true, picked), usb().let { listOf(it["hasGrant"], it["grantUri"]) })
    }

    @Test
    fun testWriteMeasuresTheTargetWhileNoBufferUsesIt() {
        // No buffer consumer is active; the test is named for testWrite running only in that
        // state.
        assertEquals(mapOf("active" to false), map("hasActiveBufferConsumer"))
        assertEquals("No target configured", map("testWrite", mapOf("durationSec" to 1))["error"])
        // One of the calls above left an onTargetChanged event; draining it lets the next
        // targetChanged return the USB target's event.
        targetChanged()
        map("setUsbTarget", mapOf("volumeUuid" to "ABCD-1234"))
        targetChanged()
        val r = map("testWrite", mapOf("durationSec" to 1))
        assertEquals(true, r["success"])
        // The codec delivers bytesWritten as a Long and mbps as a Double.
        assertTrue((r["bytesWritten"] as Long) > 0 && (r["mbps"] as Double) > 0)
        // The measured rate comes back in the next target event as lastMbps.
        assertEquals(r["mbps"], targetChanged()["lastMbps"])
        // The test write leaves the recordings folder empty, and list() being non-null shows the
        // folder exists.
        assertEquals(emptyList<String>(), File(usbDir, "Download/TIVRA/tivra-recordings").list()!!.toList())
    }

    @Test
    fun smbConnectionSharesAndFolders() {
        val ok = map("testSmbConnection", smbArgs("subPath" to "Movies"))
        // Movies holds one file, and the negotiated dialect is reported.
        assertEquals(listOf(true, 1, "SMB2"), listOf(ok["success"], ok["listedFiles"], ok["negotiatedDialect"]))
        val bad = map("testSmbConnection", smbArgs("password" to "wrong"))
        assertEquals(listOf(false, "auth"), listOf(bad["success"], bad["reason"]))
        val missing = map("testSmbConnection", smbArgs("subPath" to "Nope"))
        // A missing folder offers the share's top-level folders as alternatives; a missing share,
        // on the next line, offers the server's shares.
        assertEquals(listOf("folder_not_found", listOf("Movies", "Recordings")), listOf(missing["reason"], missing["alternatives"]))
        val noShare = map("testSmbConnection", smbArgs("share" to "films"))
        assertEquals(listOf("share_not_found", "Share not found — check the share name", listOf("media")),
            listOf(noShare["reason"], noShare["error"], noShare["alternatives"]))

        assertTrue((map("listSmbShares", smbArgs())["shares"] as List<*>).contains("media"))
        assertEquals(mapOf("folders" to listOf("Movies", "Recordings")), map("listSmbFolders", smbArgs()))
        assertEquals("auth", map("listSmbFolders", smbArgs("password" to "wrong"))["reason"])
    }

    @Test
    fun filesOnAShareAreWalkedReadAndStreamed() {
        @Suppress("UNCHECKED_CAST")
        val entries = map("walkTarget", smbArgs())["entries"] as List<Map<String, Any?>>
        // Paths are relative to the share root; only the .nfo under Movies is on the share.
        assertEquals(listOf("Movies/readme.nfo"), entries.map { it["relativePath"] })

        val text = "<movie><title>Sample</title></movie>\n"
        assertEquals(mapOf("content" to text, "error" to null), map("readTargetFile", smbArgs("relativePath" to "Movies/readme.nfo")))
        // A path climbing out with .. is refused.
        assertEquals("invalid relativePath", map("readTargetFile", smbArgs("relativePath" to "../x.nfo"))["error"])

        val url = map("getExternalMediaUrl", smbArgs("relativePath" to "Movies/readme.nfo"))["url"] as String
        // Loopback on any port, then a 40-hex-digit id and the file's extension.
        assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/media/[0-9a-f]{40}\\.nfo")))
        // bytes=8- runs from offset 8 to the end, so the reply is 206 with the text minus its
        // first 8 characters.
        val (status, body) = get(url, "bytes=8-")
        assertEquals(206 to text.substring(8), status to String(body))
        assertEquals("not found on share", map("getExternalMediaUrl", smbArgs("relativePath" to "Movies/none.mkv"))["error"])

        // A source of unknown size: a bounded range gets just its bytes, with `*` for the total.
        val unsized = LocalStreamingServer.registerExternalMedia("unsized", "nfo", -1) { text.byteInputStream().apply { skip(it) } }
        val c = URL(unsized).openConnection() as HttpURLConnection
        // Ranges are inclusive: 8-14 is 7 bytes, which is substring(8, 15).
        c.setRequestProperty("Range", "bytes=8-14")
        assertEquals(listOf<Any>(206, "bytes 8-14/*", text.substring(8, 15)),
            listOf(c.responseCode, c.getHeaderField("Content-Range"), String(c.inputStream.use { it.readBytes() })))
    }

    @Test
    fun recordingsOnAPickedTreeAreListedStreamedAndDeleted() {
        pickUsbTree()
        val dir = map("getRecordingsDir")["path"] as String
        // On a granted tree the recordings folder is tivra-recordings at the tree root, not under
        // Download/TIVRA as for a USB target.
        assertEquals(File(usbDir, "tivra-recordings").path, dir)
        val bytes = ByteArray(1000) { it.toByte() }
        File(dir, "rec1.ts").writeBytes(bytes)
        val sidecar = mapOf("filename" to "rec1.json", "jsonContent" to "{\"title\":\"News\"}")
        assertEquals(mapOf("success" to true), map("writeRecordingSidecar", sidecar))
        // Without jsonContent the sidecar write fails.
        assertEquals(false, map("writeRecordingSidecar", mapOf("filename" to "x.json"))["success"])

        @Suppress("UNCHECKED_CAST")
        val listed = call("listRecordings") as List<Map<String, Any?>>
        // mtimeMs varies from run to run and is dropped; the sidecar rec1.json pairs with rec1.ts
        // by base name.
        assertEquals(listOf(mapOf("name" to "rec1.ts", "sizeBytes" to 1000L, "sidecarJson" to "{\"title\":\"News\"}")),
            listed.map { it - "mtimeMs" })

        val url = map("getExternalPlaybackUrl", mapOf("recordingId" to "rec1"))["path"] as String
        // bytes=900- gets the last 100 of the 1000 bytes.
        val (status, body) = get(url, "bytes=900-")
        assertEquals(206, status)
        assertEquals(bytes.copyOfRange(900, 1000).toList(), body.toList())
        assertEquals(mapOf("path" to null), map("getExternalPlaybackUrl", mapOf("recordingId" to "rec2")))

        assertEquals(mapOf("success" to true), map("unregisterExternalRecording", mapOf("recordingId" to "rec1")))
        // Unregistering removes the URL from the server, so the same URL now gives 404.
        assertEquals(404, (URL(url).openConnection() as HttpURLConnection).responseCode)
        assertEquals(mapOf("success" to true), map("deleteExternalRecording", mapOf("recordingId" to "rec1")))
        assertEquals(emptyList<Any>(), call("listRecordings"))
        // The file is already gone, so a second delete reports failure.
        assertEquals(mapOf("success" to false), map("deleteExternalRecording", mapOf("recordingId" to "rec1")))

        // A tree on internal storage: the primary volume, which reports no uuid.
        val internal = File(app.cacheDir, "internal").apply { deleteRecursively(); mkdirs() }
        // The primary volume's tree id is "primary", since it has no uuid.
        ExternalStorageDocuments.volumes["primary"] = internal
        shadowOf(app.getSystemService(android.os.storage.StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", internal, "Internal storage", UserHandle.of(0), "mounted").setFsUuid(null).build(),
        )
        assertEquals(mapOf("success" to true), map("setSafTarget", mapOf("uriString" to ExternalStorageDocuments.treeUri("primary").toString(), "displayName" to "Phone")))
        targetChanged()
        // The recordings folder follows the new tree to the internal folder.
        assertEquals(File(internal, "tivra-recordings").path, map("getRecordingsDir")["path"])

        val legacy = File(app.filesDir, "rec").path
        // Here the given legacyPath comes back unchanged.
        assertEquals(mapOf("path" to legacy), map("getLocalRecordingsDir", mapOf("legacyPath" to legacy)))
    }

    @Test
    fun migrationSnapshotPoliciesAndRestart() {
        // An aborted move off a picked tree gets the tree back usable (its grant kept).
        pickUsbTree()
        call("prepareMigration")
        map("setUsbTarget", mapOf("volumeUuid" to "ABCD-1234"))
        targetChanged()
        call("abortMigration")
        assertEquals(listOf("saf", true), map("getCurrentTarget").let { listOf(it["type"], it["available"]) })
        call("prepareMigration")
        map("setUsbTarget", mapOf("volumeUuid" to "ABCD-1234"))
        targetChanged()
        // After a commit, a later abort leaves USB in place, and the tree's persisted grant is
        // gone.
        call("commitMigration")
        call("abortMigration")
        assertEquals("usb", map("getCurrentTarget")["type"])
        assertEquals(emptyList<Any>(), app.contentResolver.persistedUriPermissions)
        // A committed tree is saved with its grant.
        val tree = ExternalStorageDocuments.treeUri("ABCD-1234").toString()
        call("commitMigration", mapOf("uri" to tree))
        assertEquals(listOf("saf", true), map("getCurrentTarget").let { listOf(it["type"], it["available"]) })

        map("setUsbTarget", mapOf("volumeUuid" to "ABCD-1234"))
        targetChanged()
        // The db role has its own target.
        assertEquals(mapOf("success" to true), map("setSafTarget", mapOf("role" to "db", "uriString" to tree)))
        targetChanged()
        assertEquals(listOf("saf", "usb"), listOf(map("getLastSnapshot")["type"], map("getCurrentTarget")["type"]))
        // migrateRole moves the current target onto the given tree, reported as saf.
        val moved = map("migrateRole", mapOf("uri" to tree))
        assertEquals(mapOf("success" to true, "error" to null), moved)
        assertEquals("saf", targetChanged()["type"])
        assertEquals("uri missing", map("migrateRole")["error"])
        // The db and the recordings share the tree: clearing the db keeps the recordings' grant.
        map("clearTarget", mapOf("role" to "db"))
        targetChanged()
        assertEquals(true, map("getCurrentTarget")["available"])

        val snapshot = map("getStorageSnapshot")
        // Four target types are offered, with usb recommended here.
        assertEquals(listOf(listOf("none", "saf", "usb", "smb"), "usb"), listOf(snapshot["availableTypes"], snapshot["recommendedType"]))
        // Policies list the roles in the order buffer, recordings, db.
        assertEquals(listOf("buffer", "recordings", "db"), (call("getRolePolicies") as List<*>).map { (it as Map<*, *>)["role"] })
        assertEquals(true, call("hasPrivateFallback"))
        assertEquals("saf", map("checkQuota")["type"])

        assertEquals(true, map("restartProcessGracefully", mapOf("delayMs" to 10))["restartScheduled"])
        // Idling 20 ms of looper time passes the 10 ms delay, so the process is recorded as
        // killed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }

    private companion object {
        /**
         * Must match the channel name MainActivity registers, or every call goes unanswered until
         * the 30 s timeout.
         */
        const val CHANNEL = "com.tivra.app/storage"
        /**
         * A plain Object compared by identity, so no reply value can equal it.
         */
        val NONE = Any()
    }
}
