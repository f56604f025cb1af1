/*
 * Opens a content Uri for read and write and serves PgnDatabase.Access through positional pread
 * and pwrite, fstat size, ftruncate and fsync calls on the raw descriptor. The constructor accepts
 * only a regular file on which lseek succeeds, and closes the descriptor before throwing
 * otherwise. Every method works on the same fd with explicit offsets, so no call depends on or
 * moves a shared file pointer; close releases the parcel, after which fd is unusable.
 */
package org.lansator.mobile;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;

/** pread/pwrite/fsync access to a regular, seekable document descriptor. */
final class AndroidPgnAccess implements PgnDatabase.Access {
  /**
   * parcel owns fd, and fd stays valid only while parcel is open.
   */
  private final ParcelFileDescriptor parcel; private final FileDescriptor fd;
  AndroidPgnAccess(ContentResolver resolver, Uri uri) throws IOException {
    parcel = resolver.openFileDescriptor(uri, "rw"); if (parcel == null) throw new IOException("Cannot open database for read/write"); fd = parcel.getFileDescriptor();
    // Seeking to the current position changes nothing; it only probes that the descriptor can
    // seek, since lseek fails on pipes and sockets.
    try { if (!OsConstants.S_ISREG(Os.fstat(fd).st_mode)) throw new IOException("Choose a local, seekable PGN file"); Os.lseek(fd, 0, OsConstants.SEEK_CUR); }
    catch (ErrnoException | IOException error) { parcel.close(); throw new IOException("File provider cannot safely append to a PGN", error); }
  }
  /**
   * Keeps the errno message as the IOException message and the cause.
   */
  private IOException fail(ErrnoException error) { return new IOException(error.getMessage(), error); }
  @Override public long size() throws IOException { try { return Os.fstat(fd).st_size; } catch (ErrnoException error) { throw fail(error); } }
  /**
   * pread may return fewer bytes than count, and 0 at end of file, so callers must loop.
   */
  @Override public int read(long offset, byte[] bytes, int start, int count) throws IOException { try { return Os.pread(fd, bytes, start, count, offset); } catch (ErrnoException | InterruptedIOException error) { throw new IOException(error); } }
  /**
   * pwrite may also write fewer than count bytes, and the return value reports how many.
   */
  @Override public int write(long offset, byte[] bytes, int start, int count) throws IOException { try { return Os.pwrite(fd, bytes, start, count, offset); } catch (ErrnoException | InterruptedIOException error) { throw new IOException(error); } }
  @Override public void sync() throws IOException { try { Os.fsync(fd); } catch (ErrnoException error) { throw fail(error); } }
  @Override public void truncate(long size) throws IOException { try { Os.ftruncate(fd, size); } catch (ErrnoException error) { throw fail(error); } }
  @Override public void close() throws IOException { parcel.close(); }
}
