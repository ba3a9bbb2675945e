/*
 * Stand-in for the device's FIFO system calls, which Robolectric lacks (its Os.mkfifo does
 * nothing): a shadow of libcore's BlockGuardOs, registered in robolectric.properties. Os.mkfifo
 * runs the machine's `mkfifo`; a non-blocking write open of a FIFO opens it when a reader has it
 * open and fails with ENXIO otherwise, as on a device, and Os.close closes what that open opened.
 * Every other open goes to Robolectric's own; other closes do nothing, as Robolectric's do.
 */
package stubs

import android.system.ErrnoException
import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import libcore.io.Libcore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
class FifoOs {
    @Implementation
    fun mkfifo(path: String, mode: Int) {
        val rc = ProcessBuilder("mkfifo", "-m", Integer.toOctalString(mode), path)
            .redirectErrorStream(true).start().waitFor()
        if (rc != 0) throw ErrnoException("mkfifo", if (File(path).exists()) OsConstants.EEXIST else OsConstants.ENOENT)
    }

    @Implementation
    fun open(path: String, flags: Int, mode: Int): FileDescriptor {
        val nonBlockingWrite = flags and OsConstants.O_NONBLOCK != 0 &&
            flags and OsConstants.O_ACCMODE == OsConstants.O_WRONLY
        val fifo = runCatching { Files.readAttributes(File(path).toPath(), BasicFileAttributes::class.java).isOther }
        if (!nonBlockingWrite || fifo.getOrNull() != true) return Libcore.rawOs.open(path, flags, mode)
        val opening = FutureTask { FileOutputStream(path) }
        Thread(opening, "fifo-open").apply { isDaemon = true }.start()
        val out = try {
            opening.get(200, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // No reader: free the pending open with a reader of our own, then fail as a device does.
            FileInputStream(path).close()
            opening.get().close()
            throw ErrnoException("open", OsConstants.ENXIO)
        }
        writers[out.fd] = out
        return out.fd
    }

    @Implementation
    fun close(fd: FileDescriptor) {
        writers.remove(fd)?.close()
    }

    private companion object {
        val writers = ConcurrentHashMap<FileDescriptor, FileOutputStream>()
    }
}
