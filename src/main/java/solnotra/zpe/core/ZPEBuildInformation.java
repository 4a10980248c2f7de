package solnotra.zpe.core;

/**
 * Information about the build.
 */
class ZPEBuildInformation {

    /**
     * Build stamp kept as plain strings; nothing here parses them.
     */
    static String date = "31-08-2025";
    static String time = "14:20:48";
    static String build = "410";
}
