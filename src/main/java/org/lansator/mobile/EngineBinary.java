/*
 * Reports whether a file begins with the header of a 64-bit little-endian AArch64 ELF executable
 * or shared object, reading only its first 20 bytes. A short file or any I/O error gives false
 * rather than an exception.
 */
package org.lansator.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EngineBinary {
    public static boolean armElf(File file) {
        try (InputStream input = new FileInputStream(file)) {
            byte[] header = new byte[20];
            // read may return fewer bytes than asked, so this loops until all 20 are filled; a
            // return of -1 first means the file is too short.
            for (int offset = 0; offset < header.length;) {
                int count = input.read(header, offset, header.length - offset);
                if (count < 0) return false;
                offset += count;
            }
            // 64-bit little-endian ELF, executable or shared object, machine 183 (AArch64)
            return header[0] == 0x7f && header[1] == 'E' && header[2] == 'L' && header[3] == 'F'
                    && header[4] == 2 && header[5] == 1 && (header[16] == 2 || header[16] == 3)
                    && header[17] == 0 && ((header[18] & 0xff) == 183) && header[19] == 0;
        } catch (IOException exception) {
            return false;
        }
    }
}
