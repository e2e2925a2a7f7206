/*
 * Robolectric shadow standing in for the kernel's part of android.system.Os write, lseek and close:
 * under Robolectric they return without acting. memfd_create already gives a descriptor of a
 * temporary file; these write to it, move its offset and close it, so that a ParcelFileDescriptor.dup
 * of it reads the bytes written.
 */
package com.zaldedor.james.shadows

import android.system.Os
import android.system.OsConstants
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer

@Implements(Os::class)
class ShadowMemfdOs {
  companion object {
    @JvmStatic
    @Implementation
    fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int =
      FileOutputStream(fd).channel.write(ByteBuffer.wrap(bytes, offset, count))

    @JvmStatic
    @Implementation
    fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long {
      val channel = FileOutputStream(fd).channel
      // Any whence besides SEEK_SET and SEEK_CUR is taken as SEEK_END, whereas the real lseek
      // fails with EINVAL for unknown values.
      val base = when (whence) {
        OsConstants.SEEK_SET -> 0L
        OsConstants.SEEK_CUR -> channel.position()
        else -> channel.size()
      }
      channel.position(base + offset)
      return channel.position()
    }

    @JvmStatic
    @Implementation
    fun close(fd: FileDescriptor) = FileOutputStream(fd).close()
  }
}
