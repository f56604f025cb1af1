package org.lansator.mobile.stubs;

import android.content.pm.ApplicationInfo;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric: what Android's package installer does on a device. The
 * bundled engine library is Debian's stockfish, linked into the app's native library folder.
 */
public final class Host {
    public static final String STOCKFISH = "/usr/games/stockfish";

    private Host() {}

    /** Links a UCI engine under the given library name into a fresh native library folder and returns the folder. */
    public static File libraryDir(String name, String engine) throws IOException {
        File dir = Files.createTempDirectory("lib").toFile();
        Files.createSymbolicLink(new File(dir, name).toPath(), new File(engine).toPath());
        return dir;
    }

    /** Installs the bundled engine: nativeLibraryDir/libstockfish_cdb.so runs Debian's stockfish. */
    public static void installBuiltinEngine() throws IOException {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        info.nativeLibraryDir = libraryDir("libstockfish_cdb.so", STOCKFISH).getPath();
    }
}
