package org.lansator.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The built-in engine and the engines of installed Open Exchange (OEX) apps. */
final class OexEngines {
    static final String ACTION = "intent.chess.provider.ENGINE";
    private static final String HIDDEN = "hiddenEngines";
    private final Context context;
    private final SharedPreferences prefs;

    OexEngines(Context context) {
        this.context = context; prefs = context.getSharedPreferences("pew_mobile_stage05", Context.MODE_PRIVATE);
    }

    /** The built-in engine first, then visible OEX engines by package and file name. */
    List<Entry> discover() { return list(false); }

    /** As discover(), with hidden engines too. */
    List<Entry> discoverAll() { return list(true); }

    /** Never null: an id no longer installed gives an unavailable entry that says so. */
    Entry get(String id) {
        for (Entry e : list(true)) if (e.id.equals(id)) return e;
        return new Entry(id, id, "", "Engine no longer installed");
    }

    boolean hidden(String id) { return EngineVisibility.hidden(hiddenIds(), id); }

    /** The stored set holds hidden ids, so changed's flag (it adds when true) is the hidden flag. */
    boolean setHidden(String id, boolean hidden) {
        return EngineVisibility.optional(id) && prefs.edit().putStringSet(HIDDEN, EngineVisibility.changed(hiddenIds(), id, hidden)).commit();
    }

    private Set<String> hiddenIds() { return prefs.getStringSet(HIDDEN, Collections.emptySet()); }

    private List<Entry> list(boolean all) {
        List<Entry> result = new ArrayList<>(); Set<String> hidden = hiddenIds();
        result.add(new Entry(EngineVisibility.BUILTIN, "Stockfish ChessDB R1", new File(context.getApplicationInfo().nativeLibraryDir, "libstockfish_cdb.so")));
        // OEX apps declare the action on an activity (hence the manifest's <queries> intent);
        // one package may answer more than once, so packages are collected first.
        PackageManager pm = context.getPackageManager(); Map<String, ApplicationInfo> packages = new TreeMap<>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(ACTION), 0))
            if (info.activityInfo != null && info.activityInfo.packageName != null) packages.put(info.activityInfo.packageName, info.activityInfo.applicationInfo);
        for (Map.Entry<String, ApplicationInfo> p : packages.entrySet()) {
            ApplicationInfo app;
            try { app = pm.getApplicationInfo(p.getKey(), 0); } catch (PackageManager.NameNotFoundException e) { app = p.getValue(); }
            File[] files = app == null || app.nativeLibraryDir == null ? null : new File(app.nativeLibraryDir).listFiles();
            if (files == null) continue;
            Arrays.sort(files); String label = String.valueOf(app.loadLabel(pm));
            for (File file : files) {
                // A file name that cannot form a "package:name" id is skipped, as it could not be hidden.
                String id = p.getKey() + ":" + file.getName();
                if (file.isDirectory() || !EngineVisibility.optional(id) || !all && EngineVisibility.hidden(hidden, id)) continue;
                result.add(new Entry(id, label + " (" + file.getName().replaceFirst("^lib", "").replaceFirst("\\.so$", "") + ")", file));
            }
        }
        return result;
    }

    static final class Entry {
        /** reason is "" exactly when the engine can be launched. */
        final String id, name, path, reason;

        // An executable file is available whatever its machine, so x86 engines run on x86. The ELF
        // check only words the reason for a file that cannot be executed.
        Entry(String id, String name, File file) {
            this(id, name, file.getAbsolutePath(), file.isFile() && file.canExecute() ? "" : !file.exists() ? "Engine file missing"
                    : EngineBinary.armElf(file) ? "Engine file is not executable" : "Not an ARM64 engine");
        }

        Entry(String id, String name, String path, String reason) {
            this.id = id; this.name = name; this.path = path; this.reason = reason;
        }

        boolean available() { return reason.isEmpty(); }
    }
}
