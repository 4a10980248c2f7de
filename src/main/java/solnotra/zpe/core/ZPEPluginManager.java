package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.PluginSecurityException;
import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPELibrary;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the loading of plugin libraries and transpilers.
 */
class ZPEPluginManager {

    /**
     * These start as null and are created by addPlugins before it scans a directory.
     */
    static Map<String, ZPECustomFunction> IMPORTED_CUSTOM_COMMANDS = null;
    static Map<String, ZPELibrary> IMPORTED_PLUGINS = null;

    static ArrayList<String> loadedPlugins = null;

    /**
     * Considers only files named zpe.lib.*.jar. A missing or unlistable directory is skipped
     * silently.
     */
    static void traverseDirectory(final String directory) {
        final File dir = new File(directory);
        if (dir.exists()) {
            final File[] directoryListing = dir.listFiles();

            if (directoryListing != null) {
                for (final File child : directoryListing) {

                    if (child.getName().startsWith("zpe.lib.") && child.getName().endsWith(".jar")) {
                        getLibrary(child);
                    }
                }
            }
        }
    }


    /**
     * Adds plugins to the list of imported custom commands.
     *
     * @return An array of plugin file paths.
     */
    static String[] addPlugins() {

        // The directories are scanned only on the first call. Later calls rescan nothing and
        // return the paths already recorded.
        if (loadedPlugins == null) {
            loadedPlugins = new ArrayList<>();
        }

        if (IMPORTED_CUSTOM_COMMANDS == null) {
            IMPORTED_CUSTOM_COMMANDS = new HashMap<>();
            IMPORTED_PLUGINS = new HashMap<>();
            traverseDirectory(ZPEInstance.LIBRARY_IMPORT_DIRECTORY);
            traverseDirectory(ZPEInstance.PLUGIN_DIRECTORY);
        }


        // Copies into a new array so callers cannot alter loadedPlugins through the result.
        String[] output = new String[loadedPlugins.size()];
        int i = 0;
        for (String s : loadedPlugins) {
            output[i] = s;
            i++;
        }

        return output;
    }

    /**
     * Gets a list of all transpiler names that are accessible.
     *
     * @return a list of all transpiler names that are accessible.
     */
    public static ArrayList<String> listTranspilerNames() {
        // Each jar must hold a top-level class named Transpiler with a no-argument constructor.
        // Every jar is instantiated on each call, and jars that fail are logged and skipped.
        ArrayList<String> output = new ArrayList<>();
        File dir = new File(ZPEInstance.TRANSPILERS_DIRECTORY);
        if (dir.exists()) {
            File[] directoryListing = dir.listFiles();
            if (directoryListing != null) {
                for (File child : directoryListing) {

                    if (child.toString().endsWith(".jar")) {


                        try (URLClassLoader classLoader = URLClassLoader.newInstance(new URL[]{child.toURI().toURL()})) {
                            Class<?> plug = classLoader.loadClass("Transpiler");
                            ZPESyntaxTranspiler transpiler = (ZPESyntaxTranspiler) plug.getDeclaredConstructor().newInstance();

                            output.add(transpiler.getLanguageName());


                        } catch (Exception e) {
                            ZPECore.log("Plugin " + child.getName() + " could not be loaded.");
                        }
                    }
                }
            }

        }

        return output;
    }

    /**
     * Gets and returns the specified transpiler.
     *
     * @param language_name The name of the language of the target transpiler.
     * @return A {@link ZPESyntaxTranspiler} object.
     */
    public static ZPESyntaxTranspiler getTranspiler(String language_name) {
        // Returns the first jar whose transpiler reports exactly this language name. Returns null
        // if none match or the directory is absent. Which jar wins among duplicates follows
        // listFiles order, which is not specified.
        File dir = new File(ZPEInstance.TRANSPILERS_DIRECTORY);

        if (!dir.exists()) return null;
        File[] directoryListing = dir.listFiles();

        if (directoryListing == null) return null;
        for (File child : directoryListing) {
            if (!child.toString().endsWith(".jar")) continue;
            URLClassLoader classLoader = null;
            try {
                classLoader = URLClassLoader.newInstance(new URL[]{child.toURI().toURL()});
                Class<?> plug = classLoader.loadClass("Transpiler");
                ZPESyntaxTranspiler transpiler = (ZPESyntaxTranspiler) plug.getDeclaredConstructor().newInstance();

                if (!transpiler.getLanguageName().equals(language_name)) {
                    closeLoader(classLoader);
                    continue;
                }

                return transpiler;

            } catch (Exception e) {
                ZPECore.log("The transpiler found at " + child + " could not be added.");
                closeLoader(classLoader);
            }
        }

        return null;
    }

    /**
     * Lowercase hex SHA-256 digests, compared with the output of sha256Of. In sandbox mode a jar
     * whose digest is listed here skips the BLOCKED_PREFIXES check.
     */
    private static final java.util.Set<String> TRUSTED_JAR_SHA256 = java.util.Set.of(
            "ff42914b4e1c3b8fca2b3d45c5aa4baf0537fb15a424a70fcd64e1983822ebd1"
            // add more trusted jar hashes here!
    );

    /**
     * Computes the SHA256 hash of the contents of the specified file using the java.security.MessageDigest standard.
     *
     * @param f A {@link File} to calculate the hash for.
     * @return A string of the SHA256 hash of the file.
     * @throws IOException If the file does not exist or cannot be read.
     * @throws NoSuchAlgorithmException If the SHA256 algorithm is not present (very unlikely).
     */
    private static String sha256Of(File f) throws IOException, NoSuchAlgorithmException {
        // Reads in 8 KB chunks so a large jar is never held in memory whole.
        var md = java.security.MessageDigest.getInstance("SHA-256");
        try (var is = new java.io.BufferedInputStream(new java.io.FileInputStream(f))) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = is.read(buf)) != -1) {
                md.update(buf, 0, r);
            }
        }
        byte[] b = md.digest();
        StringBuilder sb = new StringBuilder(b.length * 2);
        // %02x pads each byte to two digits, e.g. 0x0a -> "0a". The 32-byte digest therefore
        // always gives 64 characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Any read or hashing failure counts as not listed, so the jar gets the restricted loader.
     */
    private static boolean isTrustedPluginJar(File jar) {
        try {
            var hash = sha256Of(jar);
            return TRUSTED_JAR_SHA256.contains(hash);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads the specified file as a plugin library
     *
     * @param child The file to load.
     */
    @SuppressWarnings("all")
    public static void getLibrary(File child) {

        // The jar must provide a top-level class named Plugin that implements ZPELibrary. It is
        // registered only if it supports the current OS. The loader of a jar that is not
        // registered is closed.
        URLClassLoader classLoader = null;
        try {
            // Sandbox mode uses PluginClassLoader to filter class names. Otherwise a plain
            // URLClassLoader applies no checks.
            if (ZPEInstance.useSandbox()) {
                boolean trusted = isTrustedPluginJar(child);

                // The parent must be a loader that sees ZPELibrary. Otherwise the interface
                // resolves to a different class and the instanceof check below fails.
                classLoader = new PluginClassLoader(new URL[]{child.toURI().toURL()}, ZPEPluginManager.class.getClassLoader(), child.getName(), trusted);

            } else {
                classLoader = URLClassLoader.newInstance(new URL[]{child.toURI().toURL()});
            }

            // Loading through the chosen loader means the prefix filter also covers classes the
            // plugin's constructor references.
            Class<?> plug = classLoader.loadClass("Plugin");
            Object p = plug.getDeclaredConstructor().newInstance();
            if (p instanceof ZPELibrary) {
                ZPELibrary lib = (ZPELibrary) p;

                if (((HelperFunctions.isMac() && lib.supportsMacOs()) || (HelperFunctions.isWindows() && lib.supportsWindows()) || (HelperFunctions.isUnix() && lib.supportsLinux()))) {
                    // Later plugins overwrite earlier entries that share a library, function or
                    // object name.
                    IMPORTED_PLUGINS.put(lib.getName(), lib);
                    loadedPlugins.add(child.getAbsolutePath());

                    if (lib.getFunctions() != null) {
                        for (final String c : lib.getFunctions().keySet()) {
                            IMPORTED_CUSTOM_COMMANDS.put(c, lib.getFunctions().get(c));
                        }
                    }

                    if (lib.getObjects() != null) {
                        for (final String n : lib.getObjects().keySet()) {
                            ZPEInstance.BUILT_IN_STRUCTURES.put(n, lib.getObjects().get(n));
                        }
                    }
                }


            } else ZPECore.log("The plugin " + child.getName() + " is not a valid plugin library");

        } catch (Exception | LinkageError e) {
            ZPECore.log("The plugin " + child.getName() + " is not a valid plugin library: " + (e.getCause() != null ? e.getCause() : e).getMessage());
        }
        if (!loadedPlugins.contains(child.getAbsolutePath())) {
            closeLoader(classLoader);
        }
    }

    /**
     * Closes a class loader that is no longer needed, so its jar file is released. Null is
     * ignored.
     */
    private static void closeLoader(URLClassLoader classLoader) {
        try {
            if (classLoader != null) classLoader.close();
        } catch (IOException ignored) {
        }
    }


    /**
     * Matched as plain string prefixes of fully qualified names. For example, "java.lang.Process"
     * also blocks java.lang.ProcessHandle.
     */
    private static final java.util.Set<String> BLOCKED_PREFIXES = java.util.Set.of(
            // I/O & network
            "java.io",
            "java.nio.file",
            "java.net",

            // reflection & invocation
            "java.lang.reflect",
            "java.lang.invoke",

            // processes & runtime
            "java.lang.ProcessBuilder",
            "java.lang.Process",
            "java.lang.Runtime",
            "java.lang.management",

            // internal java apis
            "sun.misc",
            "sun.reflect",
            "jdk.internal.reflect",

            // native code helpers
            "com.sun.jna",

            // ZPE helper functions
            "solnotra.FileHelperFunctions"
    );

    /**
     * <p>
     * This class is used as the ClassLoader for loading plugin JARs when sandbox mode is enabled.
     * It restricts access to certain classes based on predefined prefixes, unless the JAR is trusted.
     * </p>
     */
    public static class PluginClassLoader extends URLClassLoader {
        /**
         * Jar file name, used only to report which plugin hit a blocked class.
         */
        private final String jarName;
        private final boolean trusted;

        public PluginClassLoader(URL[] urls, ClassLoader parent, String name, boolean trusted) {
            super(urls, parent);
            this.jarName = name;
            this.trusted = trusted;
        }

        /**
         * The check runs before delegating to the parent, so a blocked name is refused even though
         * the parent could load it. useSandbox is rechecked on every load.
         */
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

            if (ZPEInstance.useSandbox() && !trusted) {
                for (String blocked : ZPEPluginManager.BLOCKED_PREFIXES) {
                    if (name.startsWith(blocked)) {

                        throw new PluginSecurityException(jarName, name);
                    }
                }
            }

            return super.loadClass(name, resolve);
        }
    }

}
