// A stand-in for the device's android.system.Os calls under Robolectric. There Os.fstat reports
// size 0 and no regular-file mode, Os.pwrite writes nothing and Os.ftruncate does nothing, so
// AndroidPgnAccess could not work on a real file. This shadow does fstat, lseek, pread, pwrite,
// fsync and ftruncate on the host JVM's real descriptor (a ParcelFileDescriptor opened on a file
// under Robolectric holds one), through FileChannels sharing that descriptor. Load it with
// @Config(shadows = ShadowPosixOs.class). It replaces Robolectric's own ShadowOs, so Os.sysconf
// and the other Os calls are not faked while it is loaded.
package org.lansator.mobile.stubs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Os.class)
public final class ShadowPosixOs {
  // The streams are never closed: closing one would close the shared descriptor, which its owner
  // closes instead. A channel from FileInputStream only reads, one from FileOutputStream only writes.
  private static FileChannel reader(FileDescriptor fd) { return new FileInputStream(fd).getChannel(); }
  private static FileChannel writer(FileDescriptor fd) { return new FileOutputStream(fd).getChannel(); }
  /**
   * Every IOException becomes EIO, whereas the real calls report the specific errno of the
   * failure.
   */
  private static ErrnoException fail(String call, IOException error) { return new ErrnoException(call, OsConstants.EIO, error); }

  /** Size from the descriptor; a descriptor that can seek reads as a regular file, one that cannot as a pipe. */
  @Implementation protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
    FileChannel channel = reader(fd); long size; int type;
    try { size = channel.size(); channel.position(); type = OsConstants.S_IFREG; } catch (IOException error) { size = 0; type = OsConstants.S_IFIFO; }
    // Only the mode and size are filled. Device, inode, uid, gid, block and time fields all read
    // 0, and the permission bits are always 0600, unlike the real fstat.
    return new StructStat(0, 0, type | 0600, 1, 0, 0, 0, size, 0, 0, 0, 0, 0);
  }
  /** Moves the descriptor's own offset, as lseek does. */
  @Implementation protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
    if (whence != OsConstants.SEEK_SET && whence != OsConstants.SEEK_CUR && whence != OsConstants.SEEK_END) throw new ErrnoException("lseek", OsConstants.EINVAL);
    FileChannel channel = reader(fd);
    try { long target = offset + (whence == OsConstants.SEEK_SET ? 0 : whence == OsConstants.SEEK_CUR ? channel.position() : channel.size());
      if (target < 0) throw new ErrnoException("lseek", OsConstants.EINVAL); channel.position(target); return target; }
    catch (IOException error) { throw new ErrnoException("lseek", OsConstants.ESPIPE, error); }
  }
  /** Leaves the offset alone and gives 0, not -1, at the end of the file. */
  @Implementation protected static int pread(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, long offset) throws ErrnoException, InterruptedIOException {
    try { return Math.max(0, reader(fd).read(ByteBuffer.wrap(bytes, byteOffset, byteCount), offset)); }
    catch (AsynchronousCloseException error) { throw new InterruptedIOException(error.getMessage()); } catch (IOException error) { throw fail("pread", error); }
  }
  @Implementation protected static int pwrite(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, long offset) throws ErrnoException, InterruptedIOException {
    try { return writer(fd).write(ByteBuffer.wrap(bytes, byteOffset, byteCount), offset); }
    catch (AsynchronousCloseException error) { throw new InterruptedIOException(error.getMessage()); } catch (IOException error) { throw fail("pwrite", error); }
  }
  @Implementation protected static void fsync(FileDescriptor fd) throws ErrnoException {
    try { writer(fd).force(true); } catch (IOException error) { throw fail("fsync", error); }
  }
  /** Shrinks or, like ftruncate, extends with zeros. */
  @Implementation protected static void ftruncate(FileDescriptor fd, long length) throws ErrnoException {
    FileChannel channel = writer(fd);
    try { if (length < 0) throw new ErrnoException("ftruncate", OsConstants.EINVAL); if (length < channel.size()) channel.truncate(length); else if (length > channel.size()) channel.write(ByteBuffer.wrap(new byte[1]), length - 1); }
    catch (IOException error) { throw fail("ftruncate", error); }
  }
}
