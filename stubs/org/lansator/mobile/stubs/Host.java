/*
 * Imitates what a package installer leaves behind. Each helper symlinks the binary at STOCKFISH
 * under a library name in a new temporary folder and sets an ApplicationInfo's nativeLibraryDir to
 * that folder. installOexEngine also registers the package and an activity answering the engine
 * intent with Robolectric's package manager.
 */
package org.lansator.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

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

    /**
     * Installs an OEX engine app: a package whose activity answers intent.chess.provider.ENGINE,
     * its nativeLibraryDir holding libraryName linked to Debian's stockfish. Returns that folder.
     */
    public static File installOexEngine(String packageName, String label, String libraryName) throws IOException {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName; app.nonLocalizedLabel = label;
        app.nativeLibraryDir = libraryDir(libraryName, STOCKFISH).getPath();
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName; activity.name = packageName + ".EngineProvider"; activity.applicationInfo = app;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName; pkg.applicationInfo = app;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pkg);
        pm.addOrUpdateActivity(activity);
        pm.addIntentFilterForActivity(new ComponentName(packageName, activity.name), new IntentFilter("intent.chess.provider.ENGINE"));
        return new File(app.nativeLibraryDir);
    }
}
