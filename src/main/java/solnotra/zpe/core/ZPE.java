/*
 * Command-line entry point of the ZPE tool: main turns the raw argument vector into a flag map,
 * applies global switches, then dispatches on the first argument (the ZAC) to one of many modes
 * such as compiling, running, debugging, exporting, networking, help and property editing. Before
 * dispatch it fixes the executable directory, starts the shared ZPEInstance and loads settings, in
 * that order, and every mode then reads and writes ZPEInstance static fields such as SILENT,
 * USE_COLOR, DEBUGGING, SCRIPT_PATH and the permission level. The other static methods are
 * printing helpers for help text, the intro banner, the logo, install instructions and breakpoint
 * variable dumps, plus a recursive file lister used when compiling a directory. Many modes end the
 * process through System.exit with a mode-specific status, while others fall out of the switch and
 * let main return.
 */
package solnotra.zpe.core;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.daemon.ZPERuntimeDaemon;
import solnotra.zpe.editor.ZPEEditor;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.NoEntryPointException;
import solnotra.zpe.exceptions.NonExecutableFileException;
import solnotra.zpe.exceptions.PasswordException;
import solnotra.zpe.exceptions.TranspilerNotFoundException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.gui.CommandWindow;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;
import solnotra.zpe.zen.ZENClient;
import solnotra.zpe.zen.ZENServer;
import solnotra.zpe.zen.ZENWebParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.fusesource.jansi.AnsiConsole;

/**
 * This class serves as the main class for the ZPE
 *
 */
class ZPE {

    /**
     * Gets the copyright information for ZPE.
     *
     * @return The copyright information for ZPE
     */
    public static String getCopyrightInfo() {
        try {
            return HelperFunctions
                    .getResource("/files/zpe_copyright.txt");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Displays a set of instructions for creating an install script for the platform
     */
    public static void createInstallScript() {
        // Prints platform-specific launcher instructions built from EXECUTABLE_PATH, which main
        // has already cut down to the directory holding the jar. On a platform that is neither
        // Windows nor Mac or Unix only the header, blank lines and the --do hint are printed.
        ZPECore.print();
        ZPECore.print("To create an install script, follow these instructions:");
        ZPECore.print();

        if (HelperFunctions.isWindows()) {
            ZPECore.print(" Put the following in a batch file called zpe.bat:");
            // In a batch file %* forwards every argument given to zpe.bat on to the jar, so "zpe
            // -r a.yas" becomes "java -jar .../zpe.jar -r a.yas".
            ZPECore.print(" java -jar " + ZPEInstance.EXECUTABLE_PATH + "/zpe.jar %*");
            ZPECore.print(" Put the batch file in a folder on the system path. For example, the Windows directory in C:\\Windows");
            ZPECore.print(" Run \"zpe -v\" to test that ZPE is working from the command line.");
        } else if (HelperFunctions.isMac() || HelperFunctions.isUnix()) {
            ZPECore.print(" Put the following in a text file called zpe:");
            // "$@" forwards each shell argument as its own quoted word, so an argument such as a
            // path containing spaces reaches main as a single element.
            ZPECore.print(" java -jar " + ZPEInstance.EXECUTABLE_PATH + "/zpe.jar \"$@\"");
            ZPECore.print(" Add the location of the text file to the PATH system variable.");
            ZPECore.print(" Use nano to edit the file in ~/.profile and add to the PATH variable.");
            ZPECore.print(" Use \"chmod +x zpe\" to set the executable permissions on the zpe file.");
            ZPECore.print(" Run \"zpe -v\" to test that ZPE is working from the command line.");
        }
        ZPECore.print();

        // Adding --do to the same --install command makes main call ZPEHelperFunctions.installZPE
        // instead of printing these instructions again.
        ZPECore.print("Add --do at the end of the command here to create the script.");
        ZPECore.print();

    }

    /**
     * Gets the internal change log of ZPE
     *
     * @return The change log of ZPE
     */
    public static String getChangeLog() {
        try {
            return HelperFunctions
                    .getResource("/files/zpe_changelog.txt");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lists all files in the given directory and its subdirectories
     *
     * @param dir The folder to list
     * @return All files in the folder tree
     */
    static Collection<File> listFileTree(File dir) {
        // Walks the tree depth first and returns only regular files, never the directories
        // themselves. Because the result is a HashSet, its iteration order is not defined, so the
        // directory compile in the -c mode concatenates files in no fixed order.
        Set<File> fileTree = new HashSet<>();
        // listFiles returns null when the File is not a directory or cannot be read, so a plain
        // file, a missing path or a null argument all give an empty set rather than an exception.
        if (dir == null || dir.listFiles() == null) {
            return fileTree;
        }
        for (File entry : Objects.requireNonNull(dir.listFiles())) {
            if (entry.isFile()) {
                fileTree.add(entry);
            } else {
                fileTree.addAll(listFileTree(entry));
            }
        }
        return fileTree;
    }

    /**
     * Prints the ZPE logo
     */
    static void PrintZPELogo() {
        // The logo text is coloured yellow through ZPEHelperFunctions; if the resource cannot be
        // read the single word ZPE is printed so start-up still shows something.
        try {
            System.out.println(ZPEHelperFunctions.setConsoleEffectToYellow(HelperFunctions.getResource("/files/logo.txt")));
        } catch (Exception e) {
            System.out.println("ZPE");
        }
    }

    /**
     * Prints the ZPE introduction
     *
     * @param args The program arguments
     */
    static void PrintIntroduction(String[] args) {

        // The intro is suppressed when any argument is -clear or when the first argument does not
        // start with a dash, which is how a compiled script is launched by path. The args[0] test
        // sits inside the loop, so an empty array skips the loop and keeps the intro on, which
        // printStartupInformation relies on. Examples: ["app.yex"] gives false,
        // ["-r","a.yas","-clear"] gives false, ["-r","a.yas"] gives true.
        boolean print_intro = true;
        for (String arg : args) {
            if (arg.equals("-clear") || !args[0].startsWith("-")) {
                print_intro = false;
                break;
            }
        }

        if (print_intro) {
            // maxMemory is in bytes and is divided by 1024 twice with integer division, so
            // 4294967296 bytes prints as 4096MB and any remainder below one megabyte is dropped.
            long heap = Runtime.getRuntime().maxMemory();
            String output = "";
            output += "ZPE Programming Environment (ZPE) 1.13.9" + " build " + ZPECore.getBuildVersion() + " (September 2025)";
            System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta(output));
            System.out.println("ZPE CLI version 1.8.1 (YASS 25.5, ZEN 20X, LAME " + LAMEX2.VERSION + "), Zenith Parsing Engine version 1.5, copyright (c) Alex Morgan 2011 - 2025");
            // The terminal type is appended only when the TERM environment variable is set;
            // otherwise the line ends after the memory figure.
            System.out.println("Current maximum memory allocated to ZPE is " + (heap / 1024 / 1024) + "MB. " + ((System.getenv("TERM") != null) ? "Terminal type " + System.getenv("TERM") + "." : ""));
            System.out.println();
            System.out.println("Executable path: " + ZPEInstance.EXECUTABLE_PATH);
            System.out.println();
            System.out.println("Information and contributions can be found at:");
            System.out.println("https://www.zpe-project.example/projects/zpe/");
            // main sets EXPERIMENTAL from --experimental before it calls this method, so that flag
            // is already visible here.
            if (ZPEInstance.EXPERIMENTAL) {
                System.out.println("Running in experimental mode!");
            }
            System.out.println();
        }
    }

    /**
     * Prints a title
     *
     * @param t The text to print a title for
     */
    private static void printTitle(String t) {
        // Titles are the usage lines of each ZAC printed in green, with the indented description
        // printed by the caller on the next line.
        System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen(t));
    }

    /**
     * Gets the indent of the text
     *
     * @return Returns a tab space
     */
    private static String indentText() {
        // A single tab is used to indent the path lines printed by "-h config".
        return "\t";
    }

    /**
     * Prints the start up information if there are no arguments
     */
    static void printStartupInformation() {
        // main calls this only when no arguments were given and no GUI can be opened, then exits
        // with status 0. The empty array makes PrintIntroduction print the banner regardless of
        // flags.
        PrintIntroduction(new String[]{});
        PrintZPELogo();

        // Each ZAC below is listed as a green usage title from printTitle followed by an indented
        // description, in alphabetical order of the option letter; -d and -r are listed separately
        // although main handles them in one case.
        System.out.println(ZPEHelperFunctions.setConsoleEffectToRed("You must specify a run command."));
        System.out.println();
        System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta("The following ZPE Argument Commands (ZACs) are currently supported:"));
        System.out.println();

        // a
        printTitle("-a $filepath");
        System.out.println("   Analyses code. Checks if the code is well-formed and valid.");

        // b
        printTitle("-b $filepath [-v $verbose]");
        System.out.println("   Byte code view. Prints a byte code tokenisation of the program.");

        // c
        printTitle("-c $filepath [-o $outfile] [-k $key] [-optimise $optimise] [--library]");
        System.out.println("   Compile code. Compiles the code to a file for distribution.");

        // d
        printTitle("-d $filepath [-args $args]");
        System.out.println("   Debug mode. Allows you to debug the code to a breakpoint in the code.");

        // e
        printTitle("-e $filepath -o $outfile -t [$language] [-n $class_name]");
        System.out.println("   Export code. Exports code to another language.");

        // g
        printTitle("-g [$filepath]");
        System.out.println("   GUI mode. This mode features a basic GUI for editing and running code.");

        // h
        printTitle("-h [$opt]");
        System.out.println("   Help mode. A bunch of help commands for ZPE.");

        // i
        printTitle("-i [$code]");
        System.out.println("   Interactive mode. Interactive interpreter for commands from the command line or execute $code.");

        // j
        printTitle("-j $filepath");
        System.out.println("   JSON communication mode. Executes a command or script formatted in JSON.");

        // l
        printTitle("-l $port");
        System.out.println("   Lite mode. ZPE runs in daemon mode over a specified port. Commands can be sent across using HTTP or as JSON.");

        // n
        printTitle("-n $port [-h $host [-k $key] [-level $permission]]");
        System.out.println("   Network mode. Opens a ZENServer or ZENClient. If -h is provided it runs as a ZENClient.");

        // o
        printTitle("-o [$hash]");
        System.out.println("   Online download. Lists all public downloads or downloads a public ZPE Online file.");

        // p
        printTitle("-p [-k $key [-v $value]]");
        System.out.println("   Properties mode. Allows viewing and editing of ZPE properties.");

        // q
        printTitle("-q");
        System.out.println("   Quickfire mode. A GUI single-line-read mode.");

        // r
        printTitle("-r $filepath [-args $args]");
        System.out.println("   Runtime mode. Compiles and runs code using the compiler and runtime.");

        // s
        printTitle("-s $filepath [-c $clean_up]");
        System.out.println("   String view. Prints a string tokenisation of the program.");

        // t
        printTitle("-t $filepath");
        System.out.println("   Tree view. Prints the code tree of the code from a file.");

        // u
        printTitle("-u $filepath [--html]");
        System.out.println("   YASS Unfold. Explains the code entered into the program.");

        // w
        printTitle("-w $filepath");
        System.out.println("   Web parser mode. Executes a HTML page with YASS code.");

        // compiled
        printTitle("$filepath [$args...]");
        System.out.println("   Runs a compiled YASS script.");

        // The double-dash commands are matched by main as whole first arguments, so they are
        // listed in a separate block without usage titles.
        System.out.println();
        System.out.println("--configure : Configure mode. Reinstall the default ZPE settings files.");
        System.out.println("--copyright : Copyright information. Displays the full copyright information for ZPE");
        System.out.println("--install   : Install mode. Provides instructions and installs ZPE to the ~/zpe folder.");
        System.out.println("--man       : Manual mode. Searches internal documentation for an internal function, similar to Unix man pages.");
        System.out.println("--update    : Download the latest version of the ZPE and install it.");
        System.out.println("--version   : Version information. Prints the current version information to the console.");
        System.out.println("--zule      : ZULE download. Downloads a file from the ZPE Uploaded Library Extensions (ZULE) repository.");


        System.out.println();
        System.out.println("There is more at https://www.zpe-project.example/projects/zpe/documentation/getting-started/running-zpe/");
        System.out.println();
    }

    /**
     * Prints a breakpoint message.
     *
     * @param rt The current instance of the runtime environment
     */
    public static void ThrowBreakPointException(ZPERuntimeEnvironment rt) {
        // Dumps every variable reported by ZPEHelperFunctions.listAllVariables for the given
        // runtime, after two blank lines and a red header. The -i mode calls it when a
        // BreakPointHalt is raised; the -d and -r modes use
        // ZPEHelperFunctions.throwBreakPointException instead.
        HelperFunctions.printBlankLines(2);
        System.out.println(ZPEHelperFunctions.setConsoleEffectToRed("YASS Program Breakpoint: "));
        HelperFunctions.printBlankLines(2);

        Map<String, ZPEHelperFunctions.VariableInformation> vars = ZPEHelperFunctions.listAllVariables(rt);

        for (String s : vars.keySet()) {
            // Each line has the form "name [owning function name] -> value"; the listing order is
            // whatever order the returned map iterates in.
            System.out.println(s + " [" + vars.get(s).func.name + "] -> " + vars.get(s).value);
        }

    }

    /**
     * The main method of ZPE
     *
     * @param args argument vector
     * @throws IOException  if reading input or files fails
     * @throws ExitHalt if the EXIT signal is raised
     */
    public static void main(String[] args) throws IOException, ExitHalt {
        // The raw arguments are stored on ZPECore first so later code, such as the --install check
        // on ZPECore.programArguments.length, can read them.
        ZPECore.programArguments = args;

        try {
            // The working directory is set first as a fallback; the second assignment replaces it
            // with the location the classes were loaded from. If the code source or URI conversion
            // throws, the working directory stays and the message is only logged.
            ZPEInstance.EXECUTABLE_PATH = new File("").getAbsolutePath();
            ZPEInstance.EXECUTABLE_PATH = new File(ZPECore.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (Exception e) {
            ZPECore.log(e.getMessage());

        }

        // Start the main instance of ZPE
        ZPEInstance.Startup();

        // Settings load after the instance start-up; every ZPEInstance setting read further down,
        // such as GUI_START, USE_COLOR or PERMISSION_LEVEL_LOCKED, is read only after this call.
        ZPEStartup.loadSettings();

        try {
            // Cuts the path back to its parent by removing everything from the last separator, so
            // "/opt/zpe/zpe.jar" becomes "/opt/zpe". If there is no separator, lastIndexOf gives
            // -1, substring throws, the exception is logged and the path is left as it was.
            ZPEInstance.EXECUTABLE_PATH = ZPEInstance.EXECUTABLE_PATH.substring(0, ZPEInstance.EXECUTABLE_PATH.lastIndexOf(File.separator));
        } catch (Exception e) {
            ZPECore.log(e.getMessage());

        }

        // Collects every argument after the first -args, without the -args marker itself. For
        // ["-r","a.yas","-args","x","-y"] the list is ["x","-y"]; because the found test runs
        // before the equality test, a second -args is kept as an ordinary value. Only the -d and
        // -r modes use this list.
        ArrayList<String> program_arguments = new ArrayList<>();
        boolean found = false;

        for (String arg : args) {
            if (found) {
                program_arguments.add(arg);
            }
            if (arg.equals("-args")) {
                found = true;
            }
        }

        // The main HashMap of arguments
        HashMap<String, String> argv;

        // Generate the arguments
        try {
            // generateArgumentMap builds the flag-to-value map that every mode reads; a flag
            // missing its value is rethrown unchecked, which ends main with that message and a
            // stack trace.
            argv = HelperFunctions.generateArgumentMap(args);
        } catch (HelperFunctions.NoArgumentValueProvided e) {
            throw new RuntimeException(e.getMessage());
        }

        // With no arguments ZPE opens a GUI when a display is available, choosing by GUI_START: 0
        // opens the editor and 1 opens the command window. Any other GUI_START value opens
        // nothing, and main simply returns. Without a display the help text is printed and the
        // process exits with 0.
        if (args.length == 0) {
            if (!ZPEHelperFunctions.isHeadless() && !ZPEHelperFunctions.isTrulyCommandLine()) {
                // System.err is saved before starting the GUI and restored in the catch, so the
                // failure message below reaches the original error stream even if start-up had
                // replaced it.
                PrintStream err = System.err;
                try {
                    if (ZPEInstance.GUI_START == 0) {
                        ZPEEditor.StartEditor();
                    } else if (ZPEInstance.GUI_START == 1) {
                        CommandWindow c = new CommandWindow();
                        c.setVisible(true);
                    }
                    // Returning here keeps the command-line handling below from running once a GUI
                    // has been opened.
                    return;
                } catch (Exception e) {
                    ZPECore.log(e.getMessage());
                    System.setErr(err);
                    System.err.println("Cannot initialise graphics device. Check that you have a display output and not just a command line.");
                    System.exit(1);
                }
            } else {
                printStartupInformation();
                System.exit(0);
            }
        }

        // The ZAC is the raw first argument and ZAC_value is the value the argument map holds for
        // it, or null. For "-r a.yas" the ZAC is "-r" and ZAC_value is "a.yas"; for "-i" alone
        // ZAC_value stays null.
        String ZAC = args[0];
        Object ZAC_value = null;
        if (argv.containsKey(ZAC)) {
            ZAC_value = argv.get(ZAC);
        }

        // Global flags are applied to ZPEInstance and removed from the map once consumed, before
        // any mode runs, so each mode sees the final setting.
        if (argv.containsKey("--experimental")) {
            ZPEInstance.EXPERIMENTAL = true;
            argv.remove("--experimental");
        }
        if (argv.containsKey("--error")) {
            // The --error value is parsed into ERROR_LEVEL; the -d and -r modes print full stack
            // traces for unexpected exceptions when this is 3 or more.
            ZPEInstance.ERROR_LEVEL = HelperFunctions.stringToInteger(argv.get("--error"));
            argv.remove("--error");
        }

        // Sets silent mode to on if the flag is passed
        if (argv.containsKey("--silent") || ZAC.equals("--version")) {
            // --version forces silent mode so its output is not preceded by the intro banner.
            // SILENT also skips the name and author prompts in -c and the "Running code" line in
            // -i.
            ZPEInstance.SILENT = true;
            argv.remove("--silent");
        } else {
            // Whether the banner appears is then decided by PrintIntroduction's own rules about
            // -clear and the first argument.
            PrintIntroduction(args);
        }

        // Sets color mode on if the flag is passed
        if (argv.containsKey("--color")) {
            // USE_COLOR may already be true from the loaded settings; the flag can only switch it
            // on, never off.
            ZPEInstance.USE_COLOR = true;
            argv.remove("--color");
        }

        if (ZPEInstance.USE_COLOR) {
            // AnsiConsole.systemInstall from Jansi wraps System.out and System.err so the ANSI
            // colour sequences used by the setConsoleEffect helpers are handled on consoles that
            // need it.
            AnsiConsole.systemInstall();
        }

        // A numeric -level replaces the user permission level for the whole run unless the
        // settings lock it. The value is floored, so "2.7" becomes 2; a non-numeric value prints a
        // message and keeps the previous level. The runtime created next receives this final
        // level.
        if (argv.containsKey("-level")) {
            if (ZPEInstance.PERMISSION_LEVEL_LOCKED) {
                System.err.println("The permission level is locked.");
            } else {
                String t = argv.get("-level");
                if (HelperFunctions.isNumeric(t)) {
                    ZPEInstance.USER_DEFINED_PERMISSION_LEVEL = (int) Math.floor(HelperFunctions.stringToDouble(t));
                } else {
                    System.out.println("The $permission_level argument must be numeric.");
                }
            }
        }

        // create a new ZPERuntime to do work
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);

        // The main switch statement
        switch (ZAC) {
            // Reports only whether the file compiles; a CompileException from validateCode is
            // treated the same as a false result. A missing path or a directory exits with -1
            // before any reading.
            case "-a" -> {
                // Analyse code - -a -> program
                if (argv.containsKey("-a")) {
                    File source = new File(argv.get("-a"));
                    if (!source.exists() || source.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    // The path is read back from the map under "-a", which is the same key
                    // ZAC_value came from.
                    String code = FileHelperFunctions.readFileAsString(argv.get("-a"), "utf-8");
                    boolean result;

                    try {
                        result = ZPEKit.validateCode(code);
                    } catch (CompileException e) {
                        result = false;
                    }

                    if (result) {
                        System.out.println("The provided code is valid code and would compile using the ZPE compiler.");
                    } else {
                        System.out.println("The provided code has errors and is not valid code.");
                    }
                } else {
                    System.out.println("The -a ZAC has the following syntax:");
                    System.out.println("-a $filepath");
                }
            }
            // Prints the program as a stream of one-byte codes in hex, separated by spaces and
            // without a trailing newline; with -v each code is followed by its symbol name in
            // brackets.
            case "-b" -> {
                // Bytes code - -b -> program -v -> verbose

                if (ZAC_value != null) {
                    File source = new File(ZAC_value.toString());
                    if (!source.exists() || source.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);

                    }
                    boolean verbose = argv.containsKey("-v");

                    String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                    YASSByteCodes byteCodes = new YASSByteCodes();

                    // Each byte is wrapped in a one-element array because getHexString takes an
                    // array; if hex conversion throws, the signed decimal value of the byte is
                    // printed instead.
                    for (byte symb : runtime.parseToBytes(code)) {
                        byte[] bytes = {symb};

                        try {
                            System.out.print(HelperFunctions.getHexString(bytes) + " ");
                        } catch (Exception e) {
                            System.out.print(symb + " ");
                        }
                        // The symbol name is looked up for every byte, but it is printed only in
                        // verbose mode.
                        String symbol = byteCodes.symbolToString(symb);

                        if (verbose) {
                            System.out.print("(" + symbol + ") ");
                        }
                    }
                } else {
                    System.out.println("The -b ZAC has the following syntax:");
                    System.out.println("-b $filepath [-v $verbose]");
                }
            }
            // Compiles a source file or a whole directory to a .yex file, reporting a status code
            // from the compiler result. Without a -c value it prints the syntax instead.
            case "-c" -> {
                // Compiles a file
                // -c -> program 
                // -o -> output
                StringBuilder code = new StringBuilder();

                if (argv.containsKey("-c")) {
                    String filename = "out.yex";
                    if (argv.containsKey("-o")) {
                        filename = argv.get("-o");
                    }

                    // The extension is appended when absent, so "-o build/app" writes
                    // "build/app.yex" and an omitted -o writes "out.yex" in the working directory.
                    if (!filename.endsWith(".yex")) {
                        filename += ".yex";
                    }

                    File source = new File(argv.get("-c"));
                    if (!source.exists()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    // For a directory every file found by listFileTree is read as UTF-8 and
                    // appended followed by a line separator; the file order follows the HashSet
                    // and is not fixed.
                    if (source.isDirectory()) {
                        System.out.println("Compiling directory");
                        for (File f : listFileTree(source)) {
                            code.append(FileHelperFunctions.readFileAsString(f.getAbsolutePath(), "utf-8")).append(System.lineSeparator());
                        }
                    } else {
                        // A single file replaces the empty builder with its whole contents.
                        code = new StringBuilder(FileHelperFunctions.readFileAsString(argv.get("-c"), "utf-8"));
                    }

                    // --library is inverted before it reaches the compiler, so compile receives
                    // false for a library build and true otherwise.
                    boolean lib = argv.containsKey("--library");
                    String passcode = null;

                    // The passcode is handed to the compiler as given; without -k it stays null.
                    if (argv.containsKey("-k")) {
                        passcode = argv.get("-k");
                    }

                    ArrayList<String> file_list = new ArrayList<>();

                    // -f lists only the direct entries of the folder, including sub-directory
                    // paths, and passes them to compile as its last argument. If the path is not a
                    // readable directory, listFiles returns null and requireNonNull throws a
                    // NullPointerException.
                    if (argv.containsKey("-f")) {
                        File dir = new File(argv.get("-f"));
                        for (File f : Objects.requireNonNull(dir.listFiles())) {
                            file_list.add(f.getAbsolutePath());
                        }
                    }

                    // The -optimise value is converted with ToBoolean and stored globally, so it
                    // applies to this compile and to anything else compiled later in the same
                    // process.
                    if (argv.containsKey("-optimise")) {
                        ZPEInstance.OPTIMISE_COMPILES = ZPEHelperFunctions.ToBoolean(argv.get("-optimise"));
                    }

                    YASSCompiler compiler = new YASSCompiler();
                    YASSCompiler.CompileDetails details = new YASSCompiler.CompileDetails();
                    String name = "";
                    String author = System.getProperty("user.name");
                    // Prompts for a script name and author only when not silent; in silent mode
                    // the name stays empty and the author is the operating-system user name. Only
                    // an answer of "n" or "N" leads to an author prompt; any other answer keeps
                    // the default.
                    if (!ZPEInstance.SILENT) {
                        name = ZPECore.readLine("Please insert the script name for the compiled file.");
                        ZPECore.print("Would you like to add the author as " + System.getProperty("user.name") + "? Type n to change it.");
                        String answer = ZPECore.readLine();

                        if ("n".equalsIgnoreCase(answer)) {
                            author = ZPECore.readLine("Please insert the name of the author for the compiled file.");
                        }
                    }
                    details.name = name;
                    details.author = author;

                    // The start time in epoch milliseconds is used to print the elapsed compile
                    // time after a result is returned.
                    long startTime = Instant.now().toEpochMilli();
                    ZPECore.print("Compiling code from " + argv.get("-c") + " using Zenith Parsing Engine 1.5 to " + filename + ".");
                    // The folder list is copied into an array in list order because compile takes
                    // the extra files as a String array.
                    String[] fList = new String[file_list.size()];
                    int i = 0;
                    for (String s : file_list) {
                        fList[i] = s;
                        i++;
                    }
                    try {
                        // Compile receives the source text, the output name, the collected
                        // details, the inverted library flag, the passcode and the extra file
                        // list; the status comes back as the name part of a Pair.
                        Pair result = compiler.compile(code.toString(), filename, details, !lib, passcode, fList);


                        // Statuses are compared as strings: "0" is success, "1" a syntax failure
                        // and "2" means no functions were found; any other value prints only the
                        // timing line.
                        if (result.getName().toString().equals("0")) {
                            ZPECore.print("Status code: 0x00. Successful compile.");
                            ZPECore.print("Compile output located at " + filename + ".");
                            ZPECore.print();
                        }
                        if (result.getName().toString().equals("1")) {
                            ZPECore.print("Status code: 0x01. Unsuccessful compile.");
                            ZPECore.print("Please check syntax.");
                        }
                        if (result.getName().toString().equals("2")) {
                            ZPECore.print("Status code: 0x02. Unsuccessful compile.");
                            ZPECore.print("There are no functions within this code. Although ZPE can interpret this code using the -i ZAC, it cannot compile it to be run later.");
                        }
                        ZPECore.print("Compiled in " + (Instant.now().toEpochMilli() - startTime) + "ms");
                    } catch (StackOverflowError e) {
                        ZPECore.print("Status code: 0x03. Stack overflow. ZPE out of memory.");
                    } catch (CompileException ex) {
                        ZPECore.print("Status code: 0x01. Unsuccessful compile.");
                        ZPECore.print(ex.getMessage());
                    }
                } else {
                    System.out.println("The -c ZAC has the syntax:");
                    System.out.println("-c $filepath [-o $outfile] [-k $key] [-optimise $optimise] [--library] [-f $folder]");
                }

            }
            case "--copyright" -> System.out.println(getCopyrightInfo());
            // Transpiles a source file to another language with the plugin named by -t, prints the
            // result and optionally writes it to -o. Both -e and -t must be present or only the
            // syntax is shown.
            case "-e" -> {
                if (argv.containsKey("-e") && argv.containsKey("-t")) {

                    File source = new File(argv.get("-e"));
                    if (!source.exists() || source.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    String className = "output";
                    if (argv.containsKey("-n")) {
                        className = new File(argv.get("-n")).getName();
                        // The class name is the file name of -n with everything from its first dot
                        // removed, so "-n out/Main.java" gives "Main" and "a.b.c" gives "a";
                        // without -n it is "output".
                        className = className.replaceAll("\\..*", "");
                    }

                    String code = FileHelperFunctions.readFileAsString(argv.get("-e"), "utf-8");
                    // The transpiler is looked up by the language name given to -t before
                    // conversion starts.
                    ZPESyntaxTranspiler transpiler = ZPEPluginManager.getTranspiler(argv.get("-t"));
                    String converted = "";


                    try {
                        try {
                            // A ZPERuntimeException from conversion is wrapped in an unchecked
                            // RuntimeException; CompileException and TranspilerNotFoundException
                            // exit with -1, and any other ZPEException prints its message and
                            // leaves converted empty.
                            converted = ZPEKit.convertCode(code, className, transpiler);
                        } catch (ZPERuntimeException e) {
                            throw new RuntimeException(e);
                        }
                    } catch (CompileException e) {
                        System.out.println("Compile failed. It is possible the code is not valid.");
                        System.exit(-1);
                    } catch (TranspilerNotFoundException e) {
                        System.out.println("The specified transpiler was not found or did not start correctly.");
                        System.exit(-1);
                    } catch (ZPEException e) {
                        System.out.println(e.getMessage());
                    }

                    // The converted text is printed even when -o is given, and then the file is
                    // written as well.
                    System.out.println(converted);

                    if (argv.containsKey("-o")) {
                        //Write file
                        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(argv.get("-o"), false)))) {
                            out.print(converted);
                        } catch (Exception e) {
                            System.out.println("Write failed...");
                        }
                    }
                } else {
                    System.out.println("The -e ZAC has the following syntax:");
                    System.out.println("-e $filepath -o $outfile -n $class_name -t $language");
                }
            }
            // Opens the editor: with --console the ZPE console starts, otherwise args[1], the raw
            // second argument, is taken as the file to open when present. A headless environment
            // exits with 1 before any GUI code runs.
            case "-g" -> {
                PrintStream err = System.err;

                if (ZPEHelperFunctions.isHeadless()) {
                    System.err.println("This application cannot be run because it is being run in a headless (non-GUI supporting) environment.");
                    System.exit(1);
                }
                try {
                    if (argv.containsKey("-g")) {
                        if (argv.containsKey("--console")) {
                            ZPECore.startConsole(args);
                        } else if (args.length > 1) {
                            ZPEEditor.StartEditor(args[1]);
                        } else {
                            ZPEEditor.StartEditor();
                        }
                    } else {
                        ZPEEditor.StartEditor();
                    }
                } catch (Exception e) {
                    // The saved error stream is restored so the failure message is visible even if
                    // GUI start-up had redirected it.
                    System.setErr(err);
                    System.err.println("Cannot initialise graphics device. Check that you have a display output and not just a command line.");
                    System.exit(1);
                }
            }
            // Help mode picks a sub-command by the value following -h, compared as a string; an
            // unknown value or no value prints the same list of sub-commands.
            case "-h" -> {
                if (ZAC_value != null) {
                    if (ZAC_value.equals("changes")) {
                        System.out.println(getChangeLog());
                    } else if (ZAC_value.equals("log")) {
                        // The log is read from log.txt directly inside INSTALL_PATH.
                        String path = ZPEInstance.INSTALL_PATH + "/log.txt";


                        if (new File(path).exists()) {
                            ZPECore.print(FileHelperFunctions.readFileAsString(path));
                        } else {
                            ZPECore.print("Log file not found. Ensure the log exists before trying to access it.");
                        }
                    } else if (ZAC_value.equals("bytes")) {
                        // List all byte codes
                        for (int b : ZPEKit.getByteCodes().keySet()) {
                            // Byte code numbers are left-padded with spaces to width 3 so the
                            // colons line up: 7 prints as "  7", 42 as " 42" and 120 unchanged.
                            StringBuilder bx = new StringBuilder(b + "");
                            while (bx.length() < 3) {
                                bx.insert(0, " ");
                            }
                            ZPECore.print(bx + " : " + ZPEKit.getByteCodes().get(b));
                        }
                    } else if (ZAC_value.equals("commands")) {
                        // List all commands
                        Manual.printCommands();
                        System.out.println("You can find more information on all of the built-in commands at:");
                        System.out.println("https://www.zpe-project.example/projects/zpe/");
                    } else if (ZAC_value.equals("doc")) {
                        // List all documentation
                        if (argv.containsKey("-f")) {
                            // The compiled file is loaded into the runtime and any failure is
                            // ignored, so an unreadable file just produces an empty listing after
                            // the header.
                            String file = argv.get("-f");
                            try {
                                runtime.openCompiledFile(file, null);
                            } catch (Exception ignored) {
                            }
                            System.out.println("All available function names for " + argv.get("-f") + ": ");
                            System.out.println();

                            for (String s : runtime.globalFunction.functionMap.keySet()) {
                                // Only entries of the global function map whose scope field equals
                                // 2 are listed, each followed by its documentation lines from
                                // ZPEKit.
                                if (runtime.globalFunction.functionMap.get(s).scope == 2) {
                                    System.out.println("[+] " + s + ":");

                                    for (String doc : ZPEKit.getFunctionDocumentation(runtime.globalFunction.functionMap.get(s))) {
                                        System.out.println(doc);
                                    }
                                    System.out.println();
                                }
                            }
                        } else {
                            System.out.println("The -h doc command has the syntax:");
                            System.out.println("-h doc -f $filepath");
                        }
                    } else if (ZAC_value.equals("config")) {
                        System.out.println();
                        System.out.println("The configuration file contains the following properties:");
                        System.out.println();

                        // When no properties can be loaded an empty set is used, so only the
                        // constants and paths sections show content.
                        Properties p = Objects.requireNonNullElseGet(ZPEStartup.loadProperties(), Properties::new);
                        // The longest key length is found first so each key can be padded to the
                        // same width. For keys "A" and "LONG", "A" gets three spaces; the padding
                        // is counted on the raw name because the colour codes add invisible
                        // characters.
                        int longest = -1;
                        for (Object prop : p.keySet()) {
                            if (prop.toString().length() > longest) {
                                longest = prop.toString().length();
                            }
                        }

                        for (Object prop : p.keySet()) {
                            StringBuilder output = new StringBuilder("  " + ZPEHelperFunctions.setConsoleEffectToGreen(prop.toString()));
                            for (int i = prop.toString().length(); i < longest; i++) {
                                output.append(" ");
                            }
                            output.append(" : ").append(p.get(prop));
                            System.out.println(output);
                        }

                        System.out.println();
                        System.out.println("The constants file contains the following constants:");
                        System.out.println();


                        // The same padding scheme is reused for the constants, printing each
                        // constant's value field.
                        longest = -1;
                        for (String constant : ZPEInstance.CONSTANTS.keySet()) {
                            if (constant.length() > longest) {
                                longest = constant.length();
                            }
                        }

                        for (String constant : ZPEInstance.CONSTANTS.keySet()) {
                            StringBuilder output = new StringBuilder("  " + ZPEHelperFunctions.setConsoleEffectToGreen(constant));
                            for (int i = constant.length(); i < longest; i++) {
                                output.append(" ");
                            }
                            output.append(" : ").append(ZPEInstance.CONSTANTS.get(constant).value);
                            System.out.println(output);
                        }

                        System.out.println();
                        // Each location is printed as an absolute path after one tab, so relative
                        // settings are shown resolved against the working directory.
                        File exe = new File(ZPEInstance.EXECUTABLE_PATH);
                        System.out.println("The executable location for the application can be found at:");
                        System.out.println(indentText() + exe.getAbsolutePath());

                        File config = new File(ZPEInstance.CONFIGURATION_PATH);
                        System.out.println("The configuration file for the application can be found at:");
                        System.out.println(indentText() + config.getAbsolutePath());

                        File lib = new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY);
                        System.out.println("The library directory for the application can be found at:");
                        System.out.println(indentText() + lib.getAbsolutePath());

                        File plugin = new File(ZPEInstance.PLUGIN_DIRECTORY);
                        System.out.println("The plugin directory for the application can be found at:");
                        System.out.println(indentText() + plugin.getAbsolutePath());

                        System.out.println("The executable file for the application can be found at:");
                        System.out.println(indentText() + ZPEInstance.getJarExecPath());

                    } else if (ZAC_value.equals("keywords")) {
                        // Keywords are joined with ", "; the counter tracks the position so no
                        // separator follows the last keyword, and an empty array prints an empty
                        // line.
                        String[] keywords = ZPEKit.getKeywords();
                        int i = 0;

                        StringBuilder output = new StringBuilder();
                        for (String keyword : keywords) {
                            output.append(keyword);
                            if (i + 1 < keywords.length) {
                                output.append(", ");
                            }
                            i++;
                        }

                        System.out.println(output.toString());

                    } else if (ZAC_value.equals("plugins")) {
                        System.out.println("All plugins are listed below:");
                        // addPlugins returns the plugin names, which are printed one per line.
                        for (String s : ZPEPluginManager.addPlugins()) {
                            System.out.println(s);
                        }
                    } else if (ZAC_value.equals("functions")) {
                        // For each built-in command name the class is looked up and its manual
                        // header printed, then mainMethod is called with null arguments and any
                        // exception it throws is ignored.
                        for (String s : YASSPredefinedFunctions.Commands) {
                            Class<? extends ZPEInternalFunction> fun = YASSPredefinedFunctions.getInternalMethod(s);
                            System.out.println(YASSPredefinedFunctions.getManualHeader(fun));


                            try {
                                YASSPredefinedFunctions.mainMethod(fun, null, null);
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        // An unrecognised -h value falls back to the same sub-command list printed
                        // when no value is given.
                        System.out.println("You may use the following arguments to the -h ZAC:");
                        System.out.println("\"-h bytes\":     command to list all byte codes in this version of ZPE.");
                        System.out.println("\"-h changes\" :  command list all changes in the current ZPE version.");
                        System.out.println("\"-h commands\" : command to get all commands in this version of ZPE.");
                        System.out.println("\"-h config\"   : command to get a list of all properties set.");
                        System.out.println("\"-h doc\"      : command to get documentation on the contents of a file.");
                        System.out.println("\"-h functions\": command to describe every built-in function.");
                        System.out.println("\"-h keywords\" : command to list all keywords of YASS.");
                        System.out.println("\"-h log\"      : command to view the ZPE Log.");
                        System.out.println("\"-h plugins\"  : command to list all plugins available to ZPE.");
                    }
                } else {

                    System.out.println("You may use the following arguments to the -h ZAC:");
                    System.out.println("\"-h bytes\":     command to list all byte codes in this version of ZPE.");
                    System.out.println("\"-h changes\" :  command list all changes in the current ZPE version.");
                    System.out.println("\"-h commands\" : command to get all commands in this version of ZPE.");
                    System.out.println("\"-h config\"   : command to get a list of all properties set.");
                    System.out.println("\"-h doc\"      : command to get documentation on the contents of a file.");
                    System.out.println("\"-h functions\": command to describe every built-in function.");
                    System.out.println("\"-h keywords\" : command to list all keywords of YASS.");
                    System.out.println("\"-h log\"      : command to view the ZPE Log.");
                    System.out.println("\"-h plugins\"  : command to list all plugins available to ZPE.");
                }
            }
            // Without code, or with an empty value, the interactive interpreter starts; otherwise
            // the value is run as YASS code. A CompileException exits with -1, an ExitHalt's
            // message becomes the exit status, a ZPERuntimeException ends main unchecked and a
            // breakpoint dumps variables.
            case "-i" -> {
                if (ZAC_value == null || ZAC_value.equals("")) {
                    System.out.println("ZPE interactive shell");
                    System.out.println();
                    if (ZPEInstance.USE_SANDBOX) {
                        System.out.println("Running in file sandbox mode");
                    }
                    System.out.println("For help, type 'help()'");
                    System.out.println("Type 'exit()' to leave the interactive mode YASS interpreter. Permission level " + ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
                    // The interpreter object is created and not kept; the shell banner above is
                    // printed first.
                    new YASSInteractiveInterpreter();
                } else {
                    if (!ZPEInstance.SILENT) {
                        System.out.println("Running code: " + ZAC_value);
                    }
                    try {
                        runtime.runCode(ZAC_value.toString(), null);
                    } catch (CompileException e) {
                        System.exit(-1);
                    } catch (ZPERuntimeException e) {
                        throw new RuntimeException(e);
                    } catch (ExitHalt e) {
                        // ExitHalt carries the requested status as its message, which is parsed
                        // back into an integer for System.exit; ExitHalt(3) from the script ends
                        // the process with 3.
                        System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                    } catch (BreakPointHalt e) {
                        ThrowBreakPointException(runtime);
                    }
                }
            }
            // Runs a job described in a JSON file: a "command" key only prints a prompt, while a
            // "file" key runs that script with "params" as arguments and can write the result to
            // "output". Decoding errors end main unchecked; failures while running print the
            // message and exit with 1.
            case "-j" -> {
                if (ZAC_value != null) {
                    String json = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                    ZenithJSONParser parser = new ZenithJSONParser();

                    ZPEMap json_props;

                    try {
                        // The decoded top level is cast to ZPEMap, so the file is expected to hold
                        // a JSON object.
                        json_props = (ZPEMap) parser.jsonDecode(json, false);
                    } catch (ZPERuntimeException | MalformedJSONException e) {
                        throw new RuntimeException(e);
                    }


                    if (json_props.containsKey(new ZPEString("command"))) {
                        System.out.println("Insert a command to run it directly.");
                    } else if (json_props.containsKey(new ZPEString("file"))) {
                        String file = json_props.get(new ZPEString("file")).toString();
                        // Every tilde is replaced with the user's home directory, so
                        // "~/jobs/a.yas" becomes something like "/home/u/jobs/a.yas".
                        file = file.replace("~", System.getProperty("user.home"));

                        String code = FileHelperFunctions.readFileAsString(file, "utf-8");

                        // "params" must be present as a list. If it is missing, paramList is null and
                        // paramList.size() throws outside the try below.
                        ZPEList paramList = (ZPEList) json_props.get(new ZPEString("params"));
                        ZPEType[] params = new ZPEType[paramList.size()];

                        for (int i = 0; i < paramList.size(); i++) {
                            params[i] = paramList.get(i);
                        }

                        try {
                            ZPEType result = runtime.interpret(code, params);

                            if (result != null && json_props.containsKey(new ZPEString("output"))) {
                                String output = json_props.get(new ZPEString("output")).toString().replace("~", System.getProperty("user.home"));

                                // Strings, numbers and booleans are written as their text form,
                                // overwriting the output file; any other result type is serialised
                                // with toByteArray and written as raw bytes.
                                if (result instanceof ZPEString || result instanceof ZPENumber || result instanceof ZPEBoolean) {
                                    FileHelperFunctions.writeFile(output, result.toString(), false);
                                } else {
                                    // The stream is closed on both the success and the failure
                                    // path, and the failure is rethrown to the outer catch so it
                                    // still leads to exit status 1.
                                    FileOutputStream fos = new FileOutputStream(output);
                                    try {
                                        fos.write(HelperFunctions.toByteArray(result));
                                        fos.close();
                                    } catch (Exception e) {
                                        fos.close();
                                        throw e;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            System.err.println(e.getMessage());
                            System.exit(1);

                        }

                    }
                } else {
                    // Without a file, --info prints the expected JSON layout and exits with 0;
                    // otherwise only the syntax is shown.
                    if (argv.containsKey("--info")) {
                        System.out.println("The JSON file should have the following syntax:");
                        System.out.println("{file : \"filename\", output : \"where_to_put_result\", args : \"program_arguments\"}");
                        System.exit(0);
                    }

                    System.out.println("The -j ZAC has the following syntax:");
                    System.out.println("-j --info");
                    System.out.println("-j $filepath");
                }
            }
            case "-l" -> {
                // The daemon's permission level comes from ZPEInstance's property getter rather
                // than from the -level value applied above.
                ZPERuntimeDaemon rd = new ZPERuntimeDaemon(ZPEInstance.getUserDefinedPermissionLevelProperty());
                rd.start();
            }
            case "--man" -> {
                if (ZAC_value != null) {
                    // --html prints the manual entry as HTML from ZPEKit; otherwise Manual formats
                    // it for the console using the runtime.
                    if (argv.containsKey("--html")) {
                        System.out.println(ZPEKit.getFunctionManualEntryAsHtml(ZAC_value.toString()));
                    } else {
                        Manual.getManualEntry(runtime, ZAC_value.toString());
                    }
                } else {
                    System.out.println("The --man ZAC has the following syntax:");
                    System.out.println("--man $command_name");
                }
            }
            // Network mode starts a ZENServer, or a ZENClient when a -h host is present; here -h
            // is a flag of this mode, not the help ZAC. A missing port value defaults to 6001.
            case "-n" -> {
                if (argv.containsKey("-n")) {
                    String port = argv.get("-n");

                    String file = null;
                    if (port == null) {
                        port = "6001";
                    }
                    boolean server = !argv.containsKey("-h");

                    // Server mode
                    if (server) {
                        String password = null;
                        int level = ZPEInstance.USER_DEFINED_PERMISSION_LEVEL;
                        // The server reads -level again on its own, so a non-numeric value prints
                        // the message a second time and the global level is used.
                        if (argv.containsKey("-level")) {
                            String t = argv.get("-level");
                            if (HelperFunctions.isNumeric(t)) {
                                level = (int) Math.floor(HelperFunctions.stringToDouble(t));
                            } else {
                                System.out.println("The $permission_level argument must be numeric.");
                            }
                        }

                        // Without -k the password stays null and a warning about plain-text
                        // traffic is printed before the server opens.
                        if (argv.containsKey("-k")) {
                            password = argv.get("-k");
                        } else {
                            try {
                                ZPECore.printWarning("You are opening a new ZENServer instance without a password. Any communication between ZENClients will be in plain text.");
                            } catch (ZPERuntimeException e) {
                                System.out.println("The server will not start as a result of this.");
                            }
                        }

                        // The -f file is used only when the path exists, and its path is passed to
                        // the server as the file prepended to requests.
                        if (argv.containsKey("-f") && new File(argv.get("-f")).exists()) {
                            file = argv.get("-f");
                            System.out.println("Prepending file " + file + " to server requests.");
                        }

                        // With SERVER_AUTO_UPDATE set, an available update is installed before the
                        // server opens; any failure is ignored so the server still starts.
                        if (ZPEInstance.SERVER_AUTO_UPDATE) {
                            if (ZPEUpdater.getInstance().isUpdateAvailable()) {
                                try {
                                    ZPEUpdater.getInstance().runUpdate(false);
                                } catch (Exception ignored) {

                                }
                            }
                        }

                        // InetAddress.getLocalHost can throw UnknownHostException, an IOException
                        // that propagates out of main because main declares it.
                        System.out.println("Opening ZENServer on port " + port + " on " + InetAddress.getLocalHost());

                        // create the server
                        ZENServer s = new ZENServer();
                        s.Start(HelperFunctions.stringToInteger(port), level, password, file);
                    } else {
                        // Client mode
                        String host = argv.get("-h");
                        // Each client gets its own fresh runtime at the user permission level,
                        // with or without the -k key.
                        ZENClient client;
                        if (argv.containsKey("-k")) {
                            client = new ZENClient(host, argv.get("-k"), HelperFunctions.stringToInteger(port), new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL));
                        } else {
                            client = new ZENClient(host, HelperFunctions.stringToInteger(port), new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL));

                        }

                        // With -r a single command is sent over a fresh connection and the process
                        // exits: ExitHalt is thrown only to route a non-null result to status 0
                        // and a null result to status 1 through the catch below. Any other
                        // exception prints its message and exits with 1.
                        if (argv.containsKey("-r")) {
                            try {
                                String cmd = argv.get("-r");
                                client.openConnection();
                                Object result = client.sendZPECommand(cmd);
                                if (result != null) {
                                    System.out.println(result);
                                    throw new ExitHalt(0);
                                } else {
                                    System.out.println("Failure.");
                                    throw new ExitHalt(1);
                                }
                            } catch (ExitHalt e) {
                                System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                            } catch (Exception e) {
                                System.err.println(e.getMessage());
                                System.out.println("Failure.");
                                System.exit(1);
                            }
                        } else {
                            // Without -r the client keeps a persistent connection open instead of
                            // sending one command.
                            client.openPersistentConnection();
                        }

                    }
                } else {
                    System.err.println("No port number specified.");
                    System.out.println("The -n ZAC has the following syntax:");
                    System.out.println("-n $port [-level $permissions] [-k $key]");
                    System.out.println("-n $port -h $host [-k $k]");
                }
            }
            // Without a value all public ZPE Online files are listed as "name => hash", one per
            // line. With a value, that hash is downloaded and compiled, and the returned code is
            // printed unless -f is given. Any exception is reported as a connection error.
            case "-o" -> {
                if (ZAC_value == null) {
                    try {
                        ZPEList list = ZPEOnline.listAllFiles();
                        StringBuilder output = new StringBuilder();
                        for (Object item : list) {
                            ZPEMap map = (ZPEMap) item;
                            output.append(map.get(new ZPEString("name"))).append(" => ").append(map.get(new ZPEString("hash"))).append(System.lineSeparator());
                        }

                        System.out.println(output);
                    } catch (Exception e) {
                        System.err.println("There was an error connecting to ZPE Online.");
                    }
                }

                if (ZAC_value != null) {
                    String hash = argv.get("-o");

                    try {
                        Map<String, String> output = ZPEOnline.downloadAndCompileLibraryFile(hash);

                        if (!argv.containsKey("-f")) {
                            System.out.println(output.get("code"));
                        }
                    } catch (Exception e) {
                        System.err.println("There was an error connecting to ZPE Online.");
                    }

                }
            }
            // Views or edits the properties file and then exits with 0. No -k and no -v lists all
            // properties; -k with -v sets a value; -k alone prompts for one; -v alone exits with
            // 1.
            case "-p" -> {
                Properties p = ZPEStartup.loadProperties();

                if (p == null) {
                    System.err.println("Properties file does not exist. Please run ZPE configuration to create it.");
                    System.exit(1);
                }

                String key = "";
                if (!argv.containsKey("-k") && !argv.containsKey("-v")) {
                    System.out.println(ZPEInstance.CONFIGURATION_PATH);
                    System.out.println("All set properties:");
                    System.out.println();

                    for (Object prop : p.keySet()) {
                        System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen(prop.toString()) + " : " + p.get(prop));
                    }
                    System.out.println();
                } else {
                    if (argv.containsKey("-k")) {
                        key = argv.get("-k");
                    } else {
                        System.err.println("No -k argument given.");
                        System.exit(1);
                    }

                    String value;

                    if (argv.containsKey("-v")) {
                        value = argv.get("-v");
                    } else {
                        ZPECore.print("Please insert a value for the property " + key + ".");

                        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                        // The end of input counts as an empty answer.
                        value = Objects.requireNonNullElse(in.readLine(), "");
                    }


                    // A non-empty value is stored and the whole property set is written back to
                    // CONFIGURATION_PATH; an empty value only prints the current one, so a
                    // property cannot be set to empty here. Example: "-p -k A -v 1" stores A=1,
                    // while "-p -k A" with an empty reply prints A's value.
                    if (!value.isEmpty()) {
                        p.setProperty(key, value);

                        // The file is opened for writing, which truncates it, and Properties.store
                        // rewrites every property together with a timestamp comment line.
                        try (OutputStream output = new FileOutputStream(ZPEInstance.CONFIGURATION_PATH)) {
                            // save properties to the configuration file
                            p.store(output, null);

                            System.out.println("Value for " + key + " is set to " + value);
                        } catch (Exception e) {
                            System.err.println("Failed to write the properties file. Please ensure that " + ZPEInstance.CONFIGURATION_PATH + " is writeable by ZPE.");
                            System.exit(1);
                        }
                    } else {
                        System.out.println("The value for the property \"" + key + "\" is \"" + p.getProperty(key) + "\"");
                    }
                }

                System.exit(0);
            }
            case "-q" -> {
                // Quickfire mode needs a display; in a headless environment it exits with 1 before
                // the command window is created.
                if (ZPEHelperFunctions.isHeadless()) {
                    System.err.println("This application cannot be run because it is being run in a headless (non-GUI supporting) environment.");
                    System.exit(1);
                }
                CommandWindow c = new CommandWindow();
                c.setVisible(true);
                return;
            }
            // Runs a script from a file path or an http or https URL. -d sets DEBUGGING so a
            // breakpoint dumps variables, while under -r a breakpoint just ends the run. Arguments
            // after -args become the script's string parameters.
            case "-d", "-r" -> {
                if (ZAC_value != null) {
                    String code = "";
                    String sha1 = "";
                    boolean useCache = false;
                    if (ZAC.equals("-d")) {
                        ZPEInstance.DEBUGGING = true;
                    }
                    String filepath = ZAC_value.toString();
                    if (ZAC_value.toString().startsWith("http://") || ZAC_value.toString().startsWith("https://")) {
                        // A URL is fetched as text; SCRIPT_PATH and SCRIPT_DIRECTORY are not set
                        // for it, and the cache below is skipped because sha1 stays empty.
                        code = HelperFunctions.readString(ZAC_value.toString());
                    } else {
                        File source = new File(ZAC_value.toString());
                        ZPEInstance.SCRIPT_PATH = source;
                        ZPEInstance.SCRIPT_DIRECTORY = source.getParent();
                        if (!source.exists() || source.isDirectory()) {
                            System.err.println("File " + source + "  not found.");
                            System.exit(-1);
                        }
                        // With USE_ZPEC the compiled cache file is named by the SHA-1 of the
                        // absolute path, not of the contents. It is reused only when its
                        // modification time equals the source's exactly; otherwise the source is
                        // read for compiling.
                        if (ZPEInstance.USE_ZPEC) {
                            File f = new File(filepath);

                            try {
                                sha1 = HelperFunctions.sha1(f.getAbsolutePath());

                                File cached = new File(ZPEInstance.getCacheDirectory() + sha1 + ".yex");
                                if (cached.exists() && cached.lastModified() == f.lastModified()) {
                                    useCache = true;
                                } else {
                                    code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                                }
                            } catch (Exception e) {
                                // Any exception here, including a failed read, is replaced by this
                                // unchecked message about the SHA-1 digest, which ends main.
                                throw new RuntimeException("ZPE Performance Enhanced Cache is not supported on this setup. Ensure you have the sha1 message digest algorithm installed.");
                            }
                        } else {
                            code = FileHelperFunctions.readFileAsString(filepath, "utf-8");
                        }
                    }

                    ZPEString[] params = new ZPEString[program_arguments.size()];
                    for (int i = 0; i < program_arguments.size(); i++) {
                        params[i] = new ZPEString(program_arguments.get(i));
                    }

                    try {
                        // The cache path is built even when caching is off, in which case sha1 is
                        // empty; it is only used on the USE_ZPEC branches.
                        String path = ZPEInstance.getCacheDirectory() + sha1 + ".yex";
                        ZPEType out;

                        if (!useCache) {
                            // When caching is on and compileToCache returns true, the freshly
                            // written cache file is run; otherwise the source is interpreted
                            // directly.
                            if (ZPEInstance.USE_ZPEC && ZPEKit.compileToCache(code, path, ZPEInstance.SCRIPT_PATH)) {
                                // Compile to the cache, then run the cached file; code with no
                                // main function is interpreted
                                out = runtime.runApplication(path, params, null);
                            } else {
                                out = runtime.interpret(code, params);
                            }
                        } else {
                            out = runtime.runApplication(path, params, null);
                        }

                        // A return value is printed with a "Returned:" prefix only when it is
                        // non-null and its text is not empty.
                        if (out != null) {
                            if (!out.toString().isEmpty()) {
                                System.out.println("Returned: " + out);
                            }
                        }
                    } catch (ExitHalt e) {
                        // The ExitHalt message is the requested exit status, parsed back to an
                        // integer.
                        System.exit(HelperFunctions.stringToInteger(e.getMessage()));

                    } catch (BreakPointHalt e) {
                        // A breakpoint prints the variables only in -d mode; under -r it ends the
                        // run quietly.
                        if (ZPEInstance.DEBUGGING) {
                            ZPEHelperFunctions.throwBreakPointException(runtime);
                        }
                    } catch (ZPERuntimeException e) {
                        ZPECore.printError(e.getMessage());
                    } catch (Exception e) {
                        // Unexpected exceptions print a full stack trace only when ERROR_LEVEL is
                        // 3 or higher; the message is printed in every case.
                        if (ZPEInstance.ERROR_LEVEL >= 3) {
                            e.printStackTrace();
                        }
                        ZPECore.printError(e.getMessage());
                    }
                } else {
                    System.out.println("The " + ZAC + " ZAC has the following syntax:");
                    System.out.println(ZAC + " $filepath [-args $args]");
                }
            }
            case "-s" -> {
                // Prints the string tokenisation of a file; -c here is a flag of this mode and
                // prints the cleaned-up source instead of the tokens.
                if (ZAC_value != null) {
                    File source = new File(ZAC_value.toString());
                    if (!source.exists() || source.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                    if (argv.containsKey("-c")) {
                        System.out.println(ZPEKit.cleanUpString(code));
                    } else {
                        for (String s : ZPEKit.parseToString(code)) {
                            System.out.print(s + " ");
                        }
                    }
                } else {
                    System.out.println("The -s ZAC has the following syntax:");
                    System.out.println("-s $filepath [-c $clean_up]");
                }
            }
            case "-t" -> {
                // Prints the parse tree; compile and runtime errors are reported with one fixed
                // message rather than their details.
                if (ZAC_value != null) {
                    File source = new File(ZAC_value.toString());
                    if (!source.exists() || source.isDirectory()) {
                        System.err.println("File " + args[1] + " not found.");
                        System.exit(-1);
                    }

                    String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                    try {
                        runtime.printCodeTree(code);
                    } catch (CompileException | ZPERuntimeException e) {
                        System.err.println("Compilation error when trying to compile the code. Tree could not be generated.");
                    }
                } else {
                    System.out.println("The -t ZAC has the following syntax:");
                    System.out.println("-t $filepath");
                }
            }
            case "-u" -> {
                // Unfolds a file into an explanation, as HTML with --html; a missing file prints a
                // message and the read failure that follows is reported by the catch.
                if (ZAC_value != null) {
                    try {
                        boolean asHtml = argv.containsKey("--html");
                        if (!new File(ZAC_value.toString()).exists()) {
                            System.err.println("File does not exist.");
                        }
                        String file = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                        ZPECore.print(ZPEKit.unfold(file, asHtml));
                    } catch (Exception e) {
                        ZPECore.log(e.getMessage());
                        System.err.println("YASS Unfold failure. Check that the file exists.");
                    }
                } else {
                    System.out.println("The -u ZAC has the following syntax:");
                    System.out.println("-u $filepath [--html]");
                }
            }
            case "--version" -> {
                // --json prints the version data as a JSON object; the build number is parsed with
                // Integer.valueOf, so a non-numeric build string would throw
                // NumberFormatException. This path does not call System.exit.
                if (argv.containsKey("--json")) {
                    ZenithJSONParser parser = new ZenithJSONParser();
                    ZPEMap props = new ZPEMap();

                    props.put(new ZPEString("name"), new ZPEString(ZPECore.getVersionName()));
                    props.put(new ZPEString("version"), new ZPEString(ZPECore.getVersionNumber()));
                    props.put(new ZPEString("date"), new ZPEString("September 2025"));
                    props.put(new ZPEString("major_version"), new ZPEString("1.13"));
                    props.put(new ZPEString("minor_version"), new ZPEString("9"));
                    props.put(new ZPEString("build"), new ZPENumber(Integer.valueOf(ZPECore.getBuildVersion())));
                    props.put(new ZPEString("build_date"), new ZPEString(ZPECore.getBuildDate()));
                    props.put(new ZPEString("build_time"), new ZPEString(ZPECore.getBuildTime()));
                    props.put(new ZPEString("zpe_cli_version"), new ZPEString("1.8.1"));
                    props.put(new ZPEString("yass_version"), new ZPEString("YASS 25.5"));
                    props.put(new ZPEString("zen_version"), new ZPEString("20X"));
                    System.out.println(parser.jsonEncode(props));
                } else {

                    // The plain version line is printed without a newline; the blank lines printed
                    // after it end the line, and --verbose adds the component list first.
                    System.out.print("ZPE Programming Environment version " + ZPEHelperFunctions.setConsoleEffectToCyan(ZPECore.getVersionNumber()) + " \"" + ZPEHelperFunctions.setConsoleEffectToItalic(ZPECore.getVersionName()) + "\" " + ZPECore.getVersionDate() + " [" + ZPECore.getBuildDate() + " @ " + ZPECore.getBuildTime() + "]");
                    if (argv.containsKey("--verbose")) {
                        HelperFunctions.printBlankLines(2);
                        System.out.println("ZPE CLI version                        : 1.8.1");
                        System.out.println("YASS syntax version                    : YASS 25.5 (2025)");
                        System.out.println("LAME                                   : " + LAMEX2.VERSION);
                        System.out.println("Package version major                  : 1.13");
                        System.out.println("Package version minor                  : 9");
                        System.out.println("Package build version                  : " + ZPECore.getBuildVersion());
                        System.out.println("Package build date/time                : " + ZPECore.getBuildDate() + " @ " + ZPECore.getBuildTime());
                        System.out.println("Runtime version name                   : Gillygate");
                        System.out.println("Runtime date                           : September 2025");
                        System.out.println("ZEN version                            : 20X");
                        System.out.println("Zenith Parsing Engine version          : 1.5");
                    }
                    HelperFunctions.printBlankLines(2);

                    System.exit(0);
                }
            }
            case "-w" -> {
                // Renders a file of HTML with embedded YASS code through a new ZENWebParser, with
                // an empty map passed to parse, and prints the resulting HTML. The process exits
                // with 0 whether or not a path was given.
                if (ZAC_value != null) {
                    // filepath
                    File source = new File(ZAC_value.toString());
                    ZPEInstance.SCRIPT_PATH = source;
                    ZPEInstance.SCRIPT_DIRECTORY = source.getParent();
                    if (!source.exists() || source.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }
                    String code = FileHelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");

                    // create a new parser for this request
                    ZENWebParser parser = new ZENWebParser(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);
                    String html = parser.parse(code, new HashMap<>());
                    System.out.println(html);
                } else {
                    System.out.println("The -w ZAC has the following syntax:");
                    System.out.println("-w $filepath");
                }
                System.exit(0);
            }
            case "--install" -> {
                // Missing properties are replaced by an empty set, so HAS_INSTALLED_LIBRARY
                // defaults to "false" below.
                Properties main_properties = Objects.requireNonNullElseGet(ZPEStartup.loadProperties(), Properties::new);

                // The standard library offer is made only when the property is still "false" and
                // no stdLib.yex exists in the library folder. When running --install,
                // programArguments is never empty, so the prompt is shown, and only an exact "y"
                // compiles the library.
                if (main_properties.getProperty("HAS_INSTALLED_LIBRARY", "false").equals("false") && !new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY + "stdLib.yex").exists()) {
                    if (ZPECore.programArguments.length != 0 || ZPECore.IGNORE_STARTUP) {
                        try {
                            // The property is marked true before compiling and again on failure,
                            // so the offer is made once whatever the outcome; the properties are
                            // then saved whenever the outer condition held.
                            main_properties.setProperty("HAS_INSTALLED_LIBRARY", "true");
                            if (ZPECore.readLine("Would you like to add the standard library to the install?").equals("y")) {
                                ZPEKit.compile(HelperFunctions.getResource("/files/stdLib.yas"), ZPEInstance.LIBRARY_IMPORT_DIRECTORY + "stdLib.yex", "stdLib", "Alex Morgan", false);
                            }

                        } catch (Exception e) {
                            main_properties.setProperty("HAS_INSTALLED_LIBRARY", "true");
                            System.err.println("Standard Library could not be compiled.");
                        }
                    }
                    try {
                        HelperFunctions.saveProperties(main_properties, ZPEInstance.CONFIGURATION_PATH, "This is a list of ZPE properties and can be modified to change ZPE settings.");
                    } catch (Exception e) {
                        ZPECore.printError("Startup properties could not be saved correctly.");
                    }
                }

                // --do performs the installation through ZPEHelperFunctions; without it only the
                // instructions are printed.
                if (argv.containsKey("--do")) {
                    ZPEHelperFunctions.installZPE();
                } else {
                    createInstallScript();
                }
            }
            case "--zule" -> {
                // With no value the syntax is printed and the process exits with 0.
                if (ZAC_value == null) {
                    System.out.println("The --zule ZAC has the following syntax:");
                    System.out.println("--zule list");
                    System.out.println("--zule install $file [-d $zpe_directory]");
                    System.exit(0);
                }

                String n = ZAC_value.toString();

                if (n.equals("install")) {
                    try {
                        // The package name is the third raw argument, as in "--zule install pkg".
                        // If it is absent, the index error is caught, the message names the
                        // previous value and the exit status is 1.
                        n = args[2];
                        ZULEPackageManager.install(n);
                        System.exit(0);
                    } catch (Exception e) {
                        System.err.println("Error within vector " + n);
                        System.exit(1);
                    }
                } else if (n.equals("list")) {
                    try {
                        // Listing errors are reported without ending the process; a value other
                        // than install or list does nothing.
                        ZULEPackageManager.list();
                    } catch (ZPERuntimeException | MalformedJSONException e) {
                        System.err.println("ZULE Packages could not be listed.");
                    }
                    System.out.println();
                }
            }
            // Rewrites the default settings files through ZPEStartup.
            case "--configure" -> ZPEStartup.writeDefaultProperties();
            case "--update" -> {
                // -f forces the download prompt even when no update is reported, and -n asks the
                // updater about nightly builds; checkForUpdate must run first so the availability
                // and version getters below reflect this check.
                boolean force = argv.containsKey("-f");
                boolean nightly = argv.containsKey("-n");
                ZPEUpdater.getInstance().checkForUpdate(nightly);

                // Without -f and with no update available, the latest version is printed and the
                // process exits with 0 before any prompt.
                if (!force && !ZPEUpdater.getInstance().isUpdateAvailable()) {
                    System.out.println("No updates are available at this time. The latest version is " + ZPEUpdater.getInstance().getUpdateVersionNumber() + " (" + ZPEUpdater.getInstance().getUpdateVersionName() + ").");
                    System.exit(0);
                } else if (force) {
                    String name = ZPEUpdater.getInstance().getUpdateVersionName();
                    String number = ZPEUpdater.getInstance().getUpdateVersionNumber();

                    // A non-empty version name is wrapped as ' ("name")' after the number; an
                    // empty name adds nothing.
                    if (!name.isEmpty()) {
                        name = " (\"" + name + "\")";
                    }

                    System.out.println("Version " + number + name + " is available to download.");
                    System.out.println("Would you like to download this version of ZPE? Type y to update or anything else to quit.");
                } else if (ZPEUpdater.getInstance().isUpdateAvailable()) {
                    String name = ZPEUpdater.getInstance().getUpdateVersionName();
                    String number = ZPEUpdater.getInstance().getUpdateVersionNumber();

                    if (!name.isEmpty()) {
                        name = " (\"" + name + "\")";
                    }

                    System.out.println("There is an update available for ZPE. Version " + number + name + " is now available to download.");
                    System.out.println("You are currently running version 1.13.9." + ZPECore.getBuildVersion() + " (Gillygate).");
                    System.out.println("Would you like to update? Type y to update or anything else to quit.");
                }

                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String answer = in.readLine();

                // Only an exact "y" runs the update; success reprints the banner and exits with 0,
                // and failure prints the error and exits with 1.
                if (answer.equals("y")) {
                    try {
                        ZPEUpdater.getInstance().runUpdate(nightly);
                        System.out.println("ZPE has been updated successfully.");
                        PrintIntroduction(new String[]{});
                        System.exit(0);
                    } catch (Exception e) {
                        System.err.println("An error occurrences while trying to update. Please check " +
                                "https://www.zpe-project.example/system-status/" +
                                "to see if the ZPE Updater service is running and then try again later.");
                        System.out.println(e.getMessage());
                        System.exit(1);
                    }
                }
            }
            default -> {
                // Any first argument without a leading dash is treated as a script to run; an
                // unknown dash-prefixed ZAC does nothing.
                if (!ZAC.startsWith("-")) {
                    File f = new File(ZAC);
                    ZPEInstance.SCRIPT_PATH = f;
                    ZPEInstance.SCRIPT_DIRECTORY = f.getParent();
                    if (!f.exists() || f.isDirectory()) {
                        // The file does not exist
                        System.err.println("File could not be found");
                        System.exit(-1);
                    }

                    // Script parameters start after the path and skip a -k pair and a -level pair,
                    // which are expected directly after the path. For
                    // ["app.yex","-k","pw","a","b"] params_start is 3, giving ["a","b"].
                    int params_start = 1;

                    String passcode = null;

                    if (argv.containsKey("-k")) {
                        params_start += 2;
                        passcode = argv.get("-k");
                    }
                    if (argv.containsKey("-level")) {
                        params_start += 2;
                    }
                    // --info reads the compiled header without running it, prints path, name,
                    // author, compiler version and compile time, then exits with 0.
                    if (argv.containsKey("--info")) {
                        // print information about the compiled file
                        YASSCompiler.YASSCompiledExecutable exe = runtime.readCompiledApplication(ZAC);

                        if (exe != null) {
                            ZPECore.print("Compiled file path   : " + f.getAbsolutePath());
                            ZPECore.print("Compiled file name   : " + exe.name);
                            ZPECore.print("Compiled file author : " + exe.getAuthor());
                            ZPECore.print("Compiler version     : " + exe.getCompilerVersion());
                            ZPECore.print("Compiled timestamp   : " + new Date(exe.getCompiledTime()));
                        } else {
                            ZPECore.print("Version could not be ascertained from the file.");
                        }
                        System.exit(0);
                    }

                    // This creates the arguments array.
                    ZPEString[] params = new ZPEString[args.length - params_start];


                    // Copies the remaining raw arguments into string parameters, keeping their
                    // order.
                    for (int i = params_start; i < args.length; i++) {
                        params[i - params_start] = new ZPEString(args[i]);
                    }

                    // Exit codes on this path are: 0 for a finished run or a breakpoint, 1 for an
                    // IOException or a missing or wrong password, 7 for no entry point, 8 for a
                    // compile error in the plain-code fallback, and 9 for a runtime error.
                    try {
                        // Attempts to run the code as a compiled file
                        Object out = runtime.runApplication(ZAC, params, passcode);
                        // Unlike the plain-code fallback, a compiled run prints its return value
                        // with no "Returned:" prefix.
                        if (out != null && !out.toString().isEmpty()) {
                            System.out.println(out);
                        }
                        System.exit(0);
                    } catch (IOException e) {
                        //file does not exist!
                        ZPECore.print("File does not exist!");
                        System.exit(1);
                    } catch (PasswordException e) {
                        // The password prompt appears only when no -k passcode was given, and the
                        // run is retried once with what was typed. Without an interactive console
                        // (System.console() is null), or after a wrong -k, a message is printed
                        // instead. A run that fails here exits with 1.
                        if (passcode == null && System.console() != null) {
                            ZPECore.print("Please insert the password for the compiled ZPE/YASS file " + ZAC + ".");
                            // System.console().readPassword reads without echo and returns a char
                            // array, which String.valueOf turns into the passcode for the single
                            // retry.
                            passcode = String.valueOf(System.console().readPassword());
                            try {
                                // User input as password
                                Object out = runtime.runApplication(ZAC, params, passcode);
                                if (out != null && !out.toString().isEmpty()) {
                                    System.out.println(out);
                                }
                                System.exit(0);
                            } catch (NonExecutableFileException | IOException | NoEntryPointException | PasswordException e1) {
                                System.err.println(e1.getMessage());
                            } catch (Exception e1) {
                                System.err.print("Could not open file. Check that password is correct and provided with the -k argument.");
                            }
                        } else {
                            System.err.println(e.getMessage() + " Give it with -k.");
                        }
                        System.exit(1);
                    } catch (NoEntryPointException e) {
                        System.err.println(e.getMessage());
                        System.exit(7);
                    } catch (BreakPointHalt ex) {
                        System.err.println(ex.getMessage());
                        System.exit(0);

                    } catch (NonExecutableFileException e) {
                        //File is not executable
                        //Just try to run as the code
                        String code = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                        // The file is not a compiled executable, so its bytes are read as UTF-8
                        // source and interpreted with the same parameters; a failure reading them
                        // escapes main as an IOException.
                        try {
                            Object out = runtime.interpret(code, params);
                            if (out != null && !out.toString().isEmpty()) {
                                System.out.println("Returned: " + out);
                            }
                        } catch (CompileException ex) {
                            System.err.println(ex.getMessage());
                            System.exit(8);
                        } catch (ExitHalt ex) {
                            System.exit(HelperFunctions.stringToInteger(ex.getMessage()));
                        } catch (ZPERuntimeException ex) {
                            System.err.println(ex.getMessage());
                            System.exit(9);
                        } catch (BreakPointHalt ex) {
                            System.err.println(ex.getMessage());
                            System.exit(0);
                        }
                    } catch (ZPERuntimeException e) {
                        System.err.println(e.getMessage());
                        System.exit(9);
                    }
                }
            }
        }
    }
}
