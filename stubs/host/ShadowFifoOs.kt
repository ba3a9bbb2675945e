/*
 * Stand-in for what the device's libcore does with a FIFO and Robolectric leaves out: Os.mkfifo
 * (a native no-op there) makes a real FIFO with the machine's `mkfifo`; Os.open honours the access
 * mode of its flags (Robolectric's own opens by the permission bits, so a write open became a read
 * open and waited for a writer); Os.close really closes what that open opened (Robolectric's is a
 * no-op, so the reader never saw the end). Registered for the tests and the start through
 * robolectric.properties (`shadows=`).
 */
package stubs

import android.system.ErrnoException
import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/** Robolectric's own shadow of libcore's Linux, with mkfifo and open made real. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowFifoOs : ShadowLinux() {
    @Implementation
    fun mkfifo(path: String, mode: Int) {
        if (File(path).exists()) throw ErrnoException("mkfifo", OsConstants.EEXIST)
        val p = ProcessBuilder("mkfifo", "-m", Integer.toOctalString(mode and 0x1ff), path).redirectErrorStream(true).start()
        p.inputStream.readBytes()
        if (p.waitFor() != 0) throw ErrnoException("mkfifo", OsConstants.ENOENT)
    }

    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor = try {
        val file = RandomAccessFile(path, if (flags and OsConstants.O_ACCMODE == OsConstants.O_RDONLY) "r" else "rw")
        file.fd.also { opened[it] = file }
    } catch (e: FileNotFoundException) {
        throw ErrnoException("open", OsConstants.ENOENT)
    }

    companion object {
        internal val opened = ConcurrentHashMap<FileDescriptor, RandomAccessFile>()
    }
}

/** Os.close (through libcore's BlockGuardOs): closes what [ShadowFifoOs.open] opened. */
@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
class ShadowFifoClose {
    @Implementation
    fun close(fd: FileDescriptor) {
        ShadowFifoOs.opened.remove(fd)?.close()
    }
}
