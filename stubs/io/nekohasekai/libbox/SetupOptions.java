// Stand-in for libbox's SetupOptions (io.nekohasekai.libbox): the paths and flag the app sets.
package io.nekohasekai.libbox;

/**
 * Mutable holder of three directory paths, each empty by default, that Libbox.setup checks, plus
 * one boolean flag.
 */
public final class SetupOptions {
    private String basePath = "";
    private String workingPath = "";
    private String tempPath = "";
    private boolean fixAndroidStack;

    public String getBasePath() { return basePath; }
    public void setBasePath(String value) { basePath = value; }
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String value) { workingPath = value; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String value) { tempPath = value; }
    public boolean getFixAndroidStack() { return fixAndroidStack; }
    public void setFixAndroidStack(boolean value) { fixAndroidStack = value; }
}
