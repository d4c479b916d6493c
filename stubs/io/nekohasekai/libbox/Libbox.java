// Stand-in for libbox's static entry points (io.nekohasekai.libbox.Libbox, the sing-box mobile
// library). Written from the app's calls only; the engine it hands out is BoxService below.
package io.nekohasekai.libbox;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public final class Libbox {
    private static volatile String locale;
    private static volatile SetupOptions setupOptions;
    private static volatile String stderrPath;

    private Libbox() {}

    public static void setLocale(String tag) {
        locale = tag;
    }

    /** Checks that the three working directories exist (creating them if needed) and keeps them. */
    public static void setup(SetupOptions options) throws Exception {
        for (String path : new String[] {options.getBasePath(), options.getWorkingPath(), options.getTempPath()}) {
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new Exception("setup: cannot create " + path);
            }
        }
        setupOptions = options;
    }

    public static String version() {
        return "stand-in";
    }

    /** Engine errors are appended to this file from now on, as a native library's stderr would be. */
    public static void redirectStderr(String path) throws Exception {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        new FileOutputStream(file, true).close();
        stderrPath = path;
    }

    public static BoxService newService(String configContent, PlatformInterface platformInterface) throws Exception {
        return new BoxService(configContent, platformInterface);
    }

    static void writeStderr(String line) {
        String path = stderrPath;
        if (path == null) return;
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }
}
