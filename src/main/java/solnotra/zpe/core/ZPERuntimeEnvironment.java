/*
 * Runs programs in this scripting language by compiling source text with YASSCompiler into a
 * linked IAST tree, or by loading a serialized compiled executable, and then running that tree as
 * the body of a root ZPEFunction. That root function's maps act as the global tables for
 * functions, variables, records and structures. Control flows from interpret, runApplication or
 * runCode into globalFunction.run, then into a "main" or "start" entry function that receives the
 * arguments as $args. Expressions go through evaluateExpression, statements through the static
 * constructTraverse, and calls through evaluateFunction, which tries built-in commands before user
 * functions. State shared across calls includes the call stack (its top is the current function),
 * the recursion depth counter, loaded modules, labels and the static ZPEInstance settings.
 * initiateProgram or openCompiledFile must fill the global scope before getMainFunction is
 * consulted.
 */
package solnotra.zpe.core;

import static solnotra.zpe.core.YASSByteCodes.*;

import org.mindrot.jbcrypt.BCrypt;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.generic.BinarySearchTree;
import solnotra.zpe.exceptions.AssertionHalt;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.NoEntryPointException;
import solnotra.zpe.exceptions.NonExecutableFileException;
import solnotra.zpe.exceptions.PasswordException;
import solnotra.zpe.exceptions.StackFrameDepthExceeded;
import solnotra.zpe.exceptions.TranspilerNotFoundException;
import solnotra.zpe.exceptions.UnacceptableTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPECoreType;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.objects.AutoGUIObject;
import solnotra.zpe.objects.CalculatorObject;
import solnotra.zpe.objects.ChatGPTObject;
import solnotra.zpe.objects.ColourObject;
import solnotra.zpe.objects.ConverterObject;
import solnotra.zpe.objects.DateObject;
import solnotra.zpe.objects.HTMLBuilderObject;
import solnotra.zpe.objects.ImageObject;
import solnotra.zpe.objects.PairObject;
import solnotra.zpe.objects.ParserObject;
import solnotra.zpe.objects.SequentialFileObject;
import solnotra.zpe.objects.SocketObject;
import solnotra.zpe.objects.ZENClientObject;
import solnotra.zpe.parser.v5.ZenithParsingEngine;
import solnotra.zpe.types.Undefined;
import solnotra.zpe.types.ZPEArray;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEOrderedAssociativeArray;
import solnotra.zpe.types.ZPERecord;
import solnotra.zpe.types.ZPEString;
import solnotra.zpe.types.ZPETuple;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

@SuppressWarnings({"unused", "SpellCheckingInspection", "ConstantConditions", "ExceptionCaughtLocallyJS"})
public class ZPERuntimeEnvironment {

	// Operator helper bound to this runtime; it evaluates operator expressions and equality tests
	// for MATCH, IF, the loop conditions, ASSERT and map literals.
	LAMEX2 LAME = new LAMEX2(this);

	String monitorFunction = null;
	String monitorVar = null;
	/**
	 * Variables supplied from outside that are added to the global scope before a program is run.
	 */
	Map<String, ZPEType> globalVariables = null;
	// When true, initiateProgram keeps the global function and variable maps from the previous run
	// instead of clearing them, so state carries over between interpret calls.
	boolean retainVariableState = false;

	// Modules keyed by name, read by getMainFunction's fallback search, by "module~variable"
	// lookups and by "module::Structure" construction.
	BinarySearchTree<String, ZPEModule> modules = new BinarySearchTree<>();

	// Replaced by initiateProgram whenever the compiled root node carries a HashMap of labels in
	// its left child.
	HashMap<String, IAST> labels = new HashMap<>();
	Runnable traverseAction = null;

	public void setTraverseAction(Runnable traverseAction) {
		this.traverseAction = traverseAction;
	}

	// Incremented and decremented around each evaluateFunction(IAST) call and compared with
	// MAX_STACK_DEPTH to stop runaway recursion.
	private int currentStackDepth = 0;

	/**
	 * The max depth of the stack frame. Used to perform sanity checks to avoid uncontrollable recursion.
	 */
	public static final int MAX_STACK_DEPTH = 1024;

	// Root scope of every program: its code is replaced on each load, its maps serve as the global
	// tables, and getCurrentFunction falls back to it when the call stack is empty.
	protected ZPEFunction globalFunction = new ZPEFunction(this, "Global", new IAST(), true);

	// Changed only through pushToCallStack and removeFromCallStack; the element on top is the
	// function whose scope is used for evaluation.
	Stack<ZPEFunction> callStack = new Stack<>();

	// Fixed at construction; includeLibrary passes it to the temporary environment it builds, so a
	// library loads at the same permission level as its importer.
	private final int permission_level;

	// Default permission level is 5. A ZPERuntimeException from startup is rethrown unchecked, so
	// callers of the constructor need no checked handler.
	public ZPERuntimeEnvironment() {
		try {
			runStartup();
		} catch (ZPERuntimeException e) {
			throw new RuntimeException(e);
		}
		this.permission_level = 5;
	}

	public ZPERuntimeEnvironment(int permissionLevel) {

		try {
			runStartup();
		} catch (ZPERuntimeException e) {
			throw new RuntimeException(e);
		}
		this.permission_level = permissionLevel;
	}

	public int getPermissionLevel() {
		return permission_level;
	}

	// Reads one element or a slice. A Pair index is treated as a range whose two ends are
	// converted to integers through their string form, so Pair(1, 3) on a list calls getRange(1,
	// 3). Strings return a new one-character ZPEString. Other value types raise
	// UnacceptableTypeException, which callers in this class turn into a warning.
	static ZPEType getIndex(ZPEType value, ZPEType index) throws UnacceptableTypeException {
		if (value instanceof ZPEList) {
			if (index instanceof Pair) {
				Pair range = (Pair) index;
				return ((ZPEList) value).getRange(HelperFunctions.stringToInteger(range.getName().toString()), HelperFunctions.stringToInteger(range.getValue().toString()));
			}

			return ((ZPEList) value).get((ZPENumber) index);
		} else if (value instanceof ZPEMap) {
			return ((ZPEMap) value).get(index);
		} else if (value instanceof ZPEString) {
			return new ZPEString(((ZPEString) value).charAt((ZPENumber) index));
		} else if (value instanceof ZPETuple) {
			return (ZPEType) ((ZPETuple) value).getIndex((ZPENumber) index);
		} else {
			throw new UnacceptableTypeException("Cannot get index of value from the given value (index access).");
		}
	}

	// Writes into the container in place and returns that same container, or null for unsupported
	// types. The ZPEOrderedAssociativeArray test comes before the ZPEMap test, so the first branch
	// that matches is the one used.
	static ZPEType setIndex(ZPEType current, ZPEType index, ZPEType value) {
		if (current instanceof ZPEList) {
			ZPEList list = (ZPEList) current;
			list.set((ZPENumber) index, value);
			return list;
		} else if (current instanceof ZPEOrderedAssociativeArray) {
			ZPEOrderedAssociativeArray assoc = (ZPEOrderedAssociativeArray) current;
			assoc.put(index, value);
			return assoc;
		} else if (current instanceof ZPEMap) {
			ZPEMap assoc = (ZPEMap) current;
			assoc.put(index, value);
			return assoc;
		} else if (current instanceof ZPEString) {
			// Strings are rebuilt around the position and only the first character of the value is
			// used; "cat" with index 1 and value "ox" becomes "c" + "o" + "t" = "cot".
			String s = current.toString();
			int ch_index = ((ZPENumber) index).intValue();
			String output = s.substring(0, ch_index) + value.toString().charAt(0) + s.substring(ch_index + 1);
			((ZPEString) current).set(output);

			return current;
		} else if (current instanceof ZPETuple) {
			((ZPETuple) current).setValue(value, (ZPENumber) index);
			return current;
		}
		return null;
	}

	// Ids listed in ZPEInstance.DISABLED_OBJECTS are skipped, so scripts cannot construct those
	// built-in objects with NEW.
	private void addInternalObject(String id, Class<? extends ZPEStructure> c) {
		if (!Arrays.asList(ZPEInstance.DISABLED_OBJECTS).contains(id)) {

			ZPEInstance.BUILT_IN_STRUCTURES.put(id, c);
		}
	}

	// The static command and structure tables are built only when they are still null, so later
	// environments reuse them. Plugins and settings are loaded again on every construction. Any
	// exception is logged and swallowed, so a partial startup does not stop construction.
	void runStartup() throws ZPERuntimeException {
		try {

			if (ZPEInstance.BUILT_IN_COMMANDS == null) {
				ZPEInstance.BUILT_IN_COMMANDS = new YASSPredefinedFunctions();
			}
			if (ZPEInstance.BUILT_IN_STRUCTURES == null) {
				ZPEInstance.BUILT_IN_STRUCTURES = new HashMap<>();
				addInternalObject("AutoGUI", AutoGUIObject.class);
				addInternalObject("Calculator", CalculatorObject.class);
				addInternalObject("ChatGPT", ChatGPTObject.class);
				addInternalObject("Colour", ColourObject.class);
				addInternalObject("Converter", ConverterObject.class);
				addInternalObject("Date", DateObject.class);
				addInternalObject("Exception", ExceptionObject.class);
				addInternalObject("HTMLBuilder", HTMLBuilderObject.class);
				addInternalObject("Image", ImageObject.class);
				addInternalObject("Pair", PairObject.class);
				addInternalObject("Parser", ParserObject.class);
				addInternalObject("Point", ParserObject.class);
				addInternalObject("SequentialFile", SequentialFileObject.class);
				addInternalObject("Socket", SocketObject.class);
				addInternalObject("ZENClient", ZENClientObject.class);
			}

			ZPEPluginManager.addPlugins();
			ZPEStartup.loadSettings();
		} catch (Exception e) {
			ZPECore.log(e.getMessage());
		}
	}

	// Reads the file with Java object deserialization and returns null on any failure, including a
	// missing file or an unexpected class.
	YASSCompiler.YASSCompiledExecutable readCompiledApplication(String file) {
		try (FileInputStream fileStream = new FileInputStream(file); ObjectInputStream reader = new ObjectInputStream(fileStream)) {
			return (YASSCompiler.YASSCompiledExecutable) reader.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	// Loads a compiled file, then calls its entry function. Password failures are re-raised as a
	// fresh PasswordException, and every other load failure becomes NonExecutableFileException, so
	// callers see only those two kinds.
	ZPEType runApplication(String file, ZPEString[] parameters, String passcode) throws PasswordException, IOException, ZPERuntimeException, BreakPointHalt, ExitHalt {

		if (!new File(file).exists()) {
			throw new IOException("Application file not found");
		}

		try {
			openCompiledFile(file, passcode);
		} catch (PasswordException e) {
			throw new PasswordException();
		} catch (Exception e) {
			throw new NonExecutableFileException();
		}

		if (ZPEInstance.EXPERIMENTAL) {
			ZPECore.print("Running in *experimental mode*");
			ZPECore.print();
		}

		// Only valid after openCompiledFile has filled the global function map; a file with no
		// main, start or module main raises NoEntryPointException.
		ZPEFunction f = getMainFunction();
		if (f == null) {
			throw new NoEntryPointException();
		}

		f.setParent(globalFunction);

		// The command-line strings become one list bound to the $args parameter, and $_SYSTEM is
		// refreshed just before the entry function runs.
		ZPEList arguments = new ZPEList();
		arguments.addAll(Arrays.asList(parameters));

		addSystemVariable();

		f.addParameter("$args");
		f.setParameter("$args", arguments);

		return f.run();
	}

	// Deserializes the executable and installs its functions, records, structures and global
	// variables into this environment's global scope. It also has process-wide effects: embedded
	// files are written to disk and AUTO_PREPEND may be cleared.
	void openCompiledFile(String file, String passcode) throws Exception {
		FileInputStream fileStream = new FileInputStream(file);
		ObjectInputStream reader = new ObjectInputStream(fileStream);

		try {
			YASSCompiler.YASSCompiledExecutable executable = (YASSCompiler.YASSCompiledExecutable) reader.readObject();
			YASSCompiledProgram program;

			// A non-empty stored passcode means the program is encrypted. A null or non-matching
			// plaintext passcode raises PasswordException before any decryption is attempted.
			if (executable.passcode != null && !executable.passcode.isEmpty()) {
				if (passcode == null) {
					reader.close();
					throw new PasswordException();
				}

				if (!BCrypt.checkpw(passcode, executable.passcode)) {
					reader.close();
					throw new PasswordException();
				}

				// The decryption key is the passcode padded to 16 characters when it is at most 16
				// long, otherwise to 32. For example "secret" (6 characters) is padded to 16, and
				// a 20-character passcode is padded to 32.
				String paddedKey = passcode;

				if (paddedKey.length() > 16) {
					paddedKey = HelperFunctions.padString(paddedKey, 32);
				} else {
					paddedKey = HelperFunctions.padString(paddedKey, 16);
				}

				program = (YASSCompiledProgram) HelperFunctions.readEncryptedObject((byte[]) executable.program, paddedKey);
			} else {
				program = (YASSCompiledProgram) executable.program;
			}
			// Each embedded entry is written to disk at the path stored as its key, overwriting
			// whatever is at that path.
			if (executable.files != null) {
				for (String f : executable.files.keySet()) {
					FileHelperFunctions.writeByteFile(f, executable.files.get(f));
				}
			}
			// Clears the static prepend chain for the whole process, so later compiles in any
			// environment no longer receive the automatic includes.
			if (executable.prevent_auto_includes) {
				ZPEInstance.AUTO_PREPEND = null;
			}

			if (program.functions != null) {
				for (Pair m : program.functions) {
					// Each stored IAST is a header whose next node is the function definition,
					// while the header itself holds the scope, which is copied onto the built
					// function.
					ZPEFunction f = astToFunction(((IAST) m.getValue()).next);
					f.scope = ((IAST) m.getValue()).scope;
					addFunction(m.getName().toString(), f);
				}
			}

			if (program.record_structures != null) {
				for (Pair m : program.record_structures) {
					globalFunction.abstractRecordMap.put(m.getName().toString(), (AbstractRecord) m.getValue());
				}
			}

			if (program.structures != null) {
				for (Pair m : program.structures) {
					globalFunction.abstractStructureMap.put(m.getName().toString(), (AbstractStructure) m.getValue());
				}
			}

			if (program.variables != null) {
				for (Pair m : program.variables) {
					// Restored globals get scope -1 and MIXED_TYPE because the compiled form keeps
					// no declared type for them.
					addGlobalVariable(m.getName().toString(), (ZPEType) m.getValue(), -1, MIXED_TYPE);
				}
			}

			reader.close();

			// Only prints an error; the program stays loaded and can still run.
			if (executable.experimental && !ZPEInstance.EXPERIMENTAL) {
				ZPECore.printError("This compiled script requires experimental flag to be enabled.");
			}
		} catch (ClassNotFoundException cnf) {
			reader.close();
			throw new Exception("There was a problem reading the file `" + file + "`. It might not be compiled with a valid/newer version of ZPE.");
		} finally {
			reader.close();
		}
	}

	// Walks the top-level chain recursively through next and registers declarations only.
	// Functions, global assignments, structures and records are recorded, and every other
	// statement is skipped without being run. Global assignment values are evaluated right away in
	// the global scope. The recursion depth equals the number of top-level nodes.
	void globalTraverse(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		if (node.type == FUNCTION) {

			addFunction(node.id, astToFunction(node));
		} else if (node.type == ASSIGN) {

			ZPEType value = evaluateExpression((IAST) node.value, globalFunction);
			byte type = MIXED_TYPE;
			if (node.left != null && node.left.type == TYPE) {
				type = (byte) node.left.value;
			}
			addGlobalVariable(node.middle.id, value, node.scope, type);
		} else if (node.type == STRUCTURE) {
			String inherits = "";
			if (node.middle != null) {
				inherits = node.middle.id;
			}

			AbstractStructure s = new AbstractStructure(this, node.id, node.left, node.scope, inherits);
			s.code = (IAST) node.value;
			s.access = node.scope;
			globalFunction.abstractStructureMap.put(node.id, s);
		} else if (node.type == RECORD) {
			AbstractRecord r = new AbstractRecord(node.id, node.left, node.scope);
			r.code = (IAST) node.value;
			r.access = node.scope;
			globalFunction.abstractRecordMap.put(node.id, r);
		}

		if (node.next != null) {
			globalTraverse(node.next);
		}
	}

	// Compiles the code and registers its declarations without running main, then hands the whole
	// tree to the transpiler. Halts raised while evaluating global initialisers are ignored so the
	// conversion can still finish.
	String convertCode(String code, String className, ZPESyntaxTranspiler c) throws ZPEException, InternalException {
		if (c == null) {
			throw new TranspilerNotFoundException("Transpiler missing.");
		}
		globalFunction.functionMap.clear();
		initiateProgram(code);

		try {
			globalTraverse(globalFunction.code);
		} catch (BreakPointHalt | ExitHalt e) {
			// Do nothing
		}

		return c.transpile(globalFunction.code, className);
	}

	// Runs with no arguments and case-sensitive names.
	ZPEType interpret(String code) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
		return interpret(code, new ZPEType[0], false);
	}

	ZPEType interpret(String code, ZPEType[] parameters) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
		return interpret(code, parameters, false);
	}

	// CASE_INSENSITIVE is a static flag and is set before compiling, so it also affects how
	// addFunction keys functions for every environment. Top-level code runs first, defining
	// functions and globals. The entry function's result is returned; without an entry function
	// the result is null even when the top-level code produced a value.
	ZPEType interpret(String code, ZPEType[] parameters, boolean caseInsensitive) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
		ZPEInstance.CASE_INSENSITIVE = caseInsensitive;
		initiateProgram(code);

		globalFunction.run();

		ZPEFunction mainFunction = getMainFunction();

		if (mainFunction != null) {
			ZPEList params = new ZPEList();
			mainFunction.setParent(globalFunction);
			params.addAll(Arrays.asList(parameters));
			mainFunction.addParameter("$args");
			mainFunction.setParameter("$args", params);
			return mainFunction.run();
		}
		return null;
	}

	// Compiles without running. Printing starts at rootNode.next because the root is a header
	// node.
	void printCodeTree(String code) throws CompileException, ZPERuntimeException {
		YASSCompiler c = new YASSCompiler();
		IAST rootNode = c.compile(code);
		ZPECore.print("Parse tree of program:");
		ZPECore.print("");
		ZPECore.print(ZPECore.ASTtoString(rootNode.next, 0));
		ZPECore.print("");
	}

	Class<? extends ZPEInternalFunction> getInternalMethod(String s) {
		return YASSPredefinedFunctions.getInternalMethod(s);
	}

	@Override
	public String toString() {
		return hashCode() + "";
	}

	// Only tokenizes: it collects each symbol byte the parser yields until END, with END itself
	// excluded, and copies the boxed list into a primitive array.
	byte[] parseToBytes(String code) {
		ZenithParsingEngine parser = new ZenithParsingEngine(code, ZPEInstance.CASE_INSENSITIVE, new YASSByteCodes());
		ArrayList<Byte> out = new ArrayList<>();
		parser.getNextSymbol();
		int pos = 0;
		while (parser.getCurrentSymbol() != END) {
			out.add(parser.getCurrentSymbol());
			parser.getNextSymbol();
		}

		byte[] arr = new byte[out.size()];

		for (byte s : out) {
			arr[pos++] = s;
		}

		return arr;
	}

	// Refuses four names that depend on the interpreter's own node handling; any other name is
	// resolved by evaluateFunction, which can also reach user-defined functions.
	ZPEType runInternalFunction(String name, IAST parameters) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		if (name.equals("return") || name.equals("is_set") || name.equals("unset") || name.equals("!")) {
			throw new ZPERuntimeException("Internal function " + name + " cannot be accessed.");
		}

		return evaluateFunction(name, parameters);
	}

	// Compiles and runs the result with named global variables and no entry-function lookup.
	ZPEType runCode(String code, HashMap<String, ZPEType> params) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
		YASSCompiler c = new YASSCompiler();
		IAST root = c.compile(code);
		return runCode(root, params);
	}

	// Clears all global variables and functions before seeding each map entry as a global
	// variable. Unlike interpret, it neither adds $_SYSTEM nor calls main.
	ZPEType runCode(IAST code, HashMap<String, ZPEType> params) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
		globalFunction.variableMap.clear();
		globalFunction.functionMap.clear();

		if (params != null) {
			for (String param : params.keySet()) {
				globalFunction.variableMap.put(param, new ZPEVariable(param, params.get(param), globalFunction));
			}
		}
		globalFunction.code = code;
		return globalFunction.run();
	}

	// Keeps the existing global maps and runs the tree. If main or start then exists it receives
	// params as $args and its result wins; otherwise the top-level result is returned.
	ZPEType runCode(IAST code, ZPEType[] params) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
		globalFunction.code = code;
		ZPEType z = globalFunction.run();

		ZPEFunction f = getMainFunction();
		if (f != null) {
			ZPEList parameters = new ZPEList();
			parameters.addAll(Arrays.asList(params));
			f.addParameter("$args");
			f.setParameter("$args", parameters);
			return f.run();
		}
		return z;

	}

	private void initiateProgram(final String code) throws CompileException, ZPERuntimeException {
		// Do not continue with an empty string.
		if (code.isEmpty()) {
			// On empty input nothing is cleared or compiled, and globalFunction.code keeps
			// whatever the previous load set.
			return;
		}

		if (!retainVariableState) {
			globalFunction.functionMap.clear();
			globalFunction.variableMap.clear();
		}

		// Externally supplied variables are set on the global scope and also handed to the
		// compiler through globalVars, so the compiler knows those names.
		if (globalVariables != null) {
			for (String s : globalVariables.keySet()) {
				globalFunction.setProperty(s, globalVariables.get(s));
			}
		}

		Date date = new Date();
		long startTime = Instant.now().toEpochMilli();
		// The start time is recorded before addSystemVariable so that $_SYSTEM's START_TIME
		// reflects this run.
		ZPEInstance.StartTime = date;

		addSystemVariable();

		YASSCompiler c = new YASSCompiler();

		if (globalVariables != null) {
			c.globalVars = globalVariables;
		}

		IAST rootNode = c.compile(code);

		// Splices the shared prepend chain in front of the program. The prepend's last node is
		// linked to the program's first statement, and the root then points at the prepend's head,
		// so prepended code runs first.
		if (ZPEInstance.AUTO_PREPEND != null) {
			IAST.getLast(ZPEInstance.AUTO_PREPEND).next = rootNode.next;
			rootNode.next = ZPEInstance.AUTO_PREPEND;

		}

		if (ZPEInstance.SHOW_COMPILE_COMPLETE_MESSAGE) {
			ZPECore.print("Compile finished: " + (Instant.now().toEpochMilli() - startTime) + "ms");
		}

		if (rootNode.left != null && rootNode.left.value instanceof HashMap) {
			labels = (HashMap<String, IAST>) rootNode.left.value;
		}

		// The root is a header, so execution starts at its next node.
		globalFunction.code = rootNode.next;
	}

	// Prefers "main" over "start" in the global scope. Otherwise it returns the first module, in
	// modules.keySet() order, that defines "main"; "start" is not looked for in modules.
	private ZPEFunction getMainFunction() {
		if (globalFunction.functionMap.containsKey("main")) {
			return globalFunction.functionMap.get("main");
		} else if (globalFunction.functionMap.containsKey("start")) {
			return globalFunction.functionMap.get("start");
		} else {
			for (String s : modules.keySet()) {
				if (modules.get(s).functions.contains("main")) {
					return modules.get(s).functions.get("main");
				}
			}
		}

		// No main function supplied
		return null;
	}

	ZPEType getGlobalVariable(String name) {
		return globalFunction.getVariable(name);
	}

	Map<String, ZPEVariable> getGlobalVariables() {
		return globalFunction.variableMap.toHashMap();
	}

	// Evaluates in the scope of the function on top of the call stack, or the global scope when
	// the stack is empty.
	ZPEType evaluateNode(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		return evaluateExpression(node, getCurrentFunction());
	}

	// Instantiates a built-in object by reflection. The class must declare a public
	// (ZPERuntimeEnvironment, ZPEPropertyWrapper) constructor, and the current function is passed
	// as the wrapper. Any failure is logged and null is returned.
	private ZPEObject getBuiltInStructure(String id) {
		if (ZPEInstance.BUILT_IN_STRUCTURES.containsKey(id)) {
			try {
				Class<?> cl = ZPEInstance.BUILT_IN_STRUCTURES.get(id);
				Constructor<?> c = cl.getConstructor(ZPERuntimeEnvironment.class, ZPEPropertyWrapper.class);
				return (ZPEObject) c.newInstance(this, getCurrentFunction());
			} catch (NoSuchMethodException e) {
				ZPECore.log("Error in getBuiltInStructure " + e.getMessage() + " as it hasn't been set up correctly.");
				return null;
			} catch (Exception e) {
				ZPECore.log("Error in getBuiltInStructure " + e.getMessage());
				ZPECore.printWarning("Error in the object creation.");
				return null;
			}
		} else {
			ZPECore.printWarning("No such object \"" + id + "\" found.");
			return null;
		}
	}

	// Built-in structures are checked before objects imported from libraries; null means neither
	// table has the id.
	private ZPEObject checkForStructure(String id) throws InternalException {
		if (ZPEInstance.BUILT_IN_STRUCTURES.containsKey(id)) {
			return getBuiltInStructure(id);
		} else if (ZPEInstance.IMPORTED_ZPE_LIBRARY_OBJECTS.containsKey(id)) {
			try {
				Class<?> cl = ZPEInstance.IMPORTED_ZPE_LIBRARY_OBJECTS.get(id);
				Constructor<?> c = cl.getConstructor(ZPERuntimeEnvironment.class, ZPEPropertyWrapper.class);
				return (ZPEObject) c.newInstance(this, getCurrentFunction());
			} catch (Exception e) {
				ZPECore.log("Structure invalid. " + e.getMessage());
				ZPECore.printWarning("Structure invalid. Turn on errors to read more.");
				return null;
			}
		}
		return null;
	}

	// The operand is in node.left. For an index, a list answers whether 0 <= i < size: with size
	// 3, index 3 gives false and index 2 true. A map checks the key, a string compares the index
	// with its length, and any other value gives false. A member test is delegated to the object.
	// A plain name is set unless it is null or Undefined.
	private boolean isSet(IAST p) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		p = p.left;
		String var = p.id;

		if (p.type == INDEX) {
			Object v = getCurrentFunction().getVariable(p.left.id);
			Object index = evaluateExpression((IAST) p.value, getCurrentFunction());

			if (v instanceof ZPEList) {

				long i = HelperFunctions.stringToLong(index.toString());

				return i >= 0 && i < ((ZPEList) v).size();
			} else if (v instanceof ZPEMap) {
				ZPEType k = evaluateExpression((IAST) p.value, getCurrentFunction());
				return ((ZPEMap) v).containsKey(k);
			} else if (v instanceof ZPEString) {
				long i = HelperFunctions.stringToLong(index.toString());
				return v.toString().length() > i;
			} else {
				return false;
			}
		} else if (p.type == MEMBER) {
			ZPEObject o = (ZPEObject) evaluateNode(p.middle);
			return o.hasInnerValue((IAST) p.value, getCurrentFunction());
		}

		Object v = getCurrentFunction().getVariable(var);
		return v != null && !(v instanceof Undefined);
	}

	// Removes an element or variable and reports whether the target kind was handled. A list
	// element is removed only when the index is a ZPENumber, yet the result is still true
	// otherwise. Map keys are removed, other containers give false, and a plain name is removed
	// from the current function.
	boolean unset(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		node = node.left;
		String var = node.id;
		ZPEFunction cur = getCurrentFunction();

		if (node.type == INDEX) {
			Object v = cur.getVariable(node.left.id);
			ZPEType index = evaluateExpression((IAST) node.value, cur);
			if (v instanceof ZPEList) {

				if (index instanceof ZPENumber) {

					((ZPEList) v).removeAt((ZPENumber) index);
				}
			} else if (v instanceof ZPEMap) {
				ZPEType k = evaluateExpression((IAST) node.value, cur);
				((ZPEMap) v).remove(k);
			} else {
				return false;
			}
		} else {

			getCurrentFunction().removeProperty(var);
		}

		return true;
	}

	// Evaluates one expression node and returns its value, or null for a null node. Most cases
	// return directly. TUPLE and RECORD_FIELD break out of the switch to the record-field lookup
	// at the end.
	ZPEType evaluateExpression(final IAST node, ZPEPropertyWrapper context) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		if (node == null) {
			return null;
		}
		ZPEType value = null;
		switch (node.type) {
			case TYPEOF: {
				YASSByteCodes y = new YASSByteCodes();
				// The operand is evaluated in the current function rather than in context. Types
				// without their own branch are named by upper-casing the symbol string of their
				// data type code.
				ZPEType v = evaluateExpression((IAST) node.value, getCurrentFunction());
				if (v instanceof ZPEString) {
					value = new ZPEString("STRING");
				} else if (v instanceof ZPEObject) {
					value = new ZPEString("OBJECT");
				} else if (v instanceof ZPERecord) {
					value = new ZPEString("RECORD");
				} else if (v instanceof ZPENumber) {
					value = new ZPEString("NUMBER");
				} else if (v instanceof ZPEBoolean) {
					value = new ZPEString("BOOLEAN");
				} else if (v == null) {
					value = new ZPEString(y.symbolToString(YASSByteCodes.NULL).toUpperCase());
				} else {
					value = new ZPEString(y.symbolToString(ZPEHelperFunctions.getDataType(v)).toUpperCase());
				}
				return value;
			}
			case CAST: {
				ZPEType x = evaluateExpression(node.left, context);
				value = ZPEHelperFunctions.typeCast(x, node.middle.type);
				return value;
			}
			case NULL:
				return value;
			case CALL:
				value = evaluateFunction(node);
				return value;
			case VARIABLE: {

				String i = node.id;
				// "name~var" reads var from the module named name. Values implementing ZPECoreType
				// are replaced by their copyOfMe() result, whereas REFERENCE returns the stored
				// value as is.
				if (i.contains("~")) {
					String[] parts = i.split("~");
					ZPEModule m = modules.get(parts[0]);
					value = m.getVariable(parts[1]);
				} else {
					value = context.getVariable(i);
					if (value instanceof ZPECoreType) {
						value = ((ZPECoreType) value).copyOfMe();
					}
				}
				return value;
			}
			case INTEGER:
				// Both integer and real literals are parsed as doubles, so the literal 3 becomes a
				// ZPENumber holding 3.0.
				value = new ZPENumber(HelperFunctions.stringToDouble(node.value.toString()));
				return value;
			case REAL:
				value = new ZPENumber(HelperFunctions.stringToDouble(node.value.toString()));
				return value;
			case BOOLEAN:
				value = new ZPEBoolean(ZPEHelperFunctions.ToBoolean(node.value));
				return value;
			case STRING:
				value = new ZPEString(node.value.toString());
				return value;
			case OBJECT: {
				// Builds an anonymous object by evaluating each property's expression in chain
				// order and storing it with scope 2 and MIXED_TYPE.
				ZPEObject zo = new ZPEObject(this, getCurrentFunction(), "object");
				zo.anonymous = true;
				IAST current = (IAST) node.value;
				while (current != null) {

					ZPEType v = evaluateExpression((IAST) current.value, getCurrentFunction());
					zo.setProperty(current.id, v, (byte) 2, MIXED_TYPE);
					current = current.next;
				}
				value = zo;
				return value;
			}
			case LIST:

				// Four forms exist. With no items and no size the result is an empty list. A size
				// alone gives ZPEArray(null, n). Items plus a size give ZPEArray filled from the
				// first item only, so [7] with size 3 becomes ZPEArray(7, 3). Items alone give a
				// ZPEList.
				if (node.value == null) {
					if (node.left != null) {
						long times = HelperFunctions.stringToLong(evaluateExpression(node.left, getCurrentFunction()).toString());
						value = new ZPEArray(null, times);
						return value;
					}
					value = new ZPEList();
				} else {
					ZPEType[] items = generateArguments((IAST) node.value);

					if (node.left != null) {
						long times = HelperFunctions.stringToLong(evaluateExpression(node.left, getCurrentFunction()).toString());
						ZPEType base = items[0];
						value = new ZPEArray(base, times);
					} else {
						value = new ZPEList();
						for (ZPEType t : items) {
							((ZPEList) value).add(t);
						}
					}
				}
				return value;
			case MAP: {
				if (node.value == null) {
					value = new ZPEMap();
					return value;
				}
				value = generateMap(node);
				return value;
			}
			case FUNCTION: {
				// Builds a lambda whose parent is the current function and reads its parameter
				// chain, marking varargs and typed parameters. When node.middle holds arguments,
				// the lambda is invoked immediately: extra arguments are cut with a warning and
				// missing ones leave their parameters unset. Without arguments the function value
				// itself is returned.
				ZPEFunction f = new ZPEFunction(this, "", node.left, true);

				if (node.returnTypes != null) {
					f.returnTypes = node.returnTypes;
				}

				f.parent = getCurrentFunction();
				IAST current_node = (IAST) node.value;

				boolean working = true;
				while (working) {
					if (current_node == null) {
						break;
					}
					String id = current_node.id;
					if (isExpression(current_node.type)) {
						id = ((IAST) current_node.value).id;
					}

					if (current_node.type == VARARGS) {
						f.acceptInfiniteParams = true;
						f.addParameter(id);
					} else if (current_node.type == TYPED_PARAMETER) {
						id = current_node.left.id;
						f.addParameter(id, current_node.middle.type);
					} else {
						f.addParameter(id);
					}

					if (current_node != null) {
						current_node = current_node.next;
					} else {
						working = false;
					}

				}
				if (node.middle != null) {
					ZPEType[] parameters = generateArguments(node.middle);
					int pos = 0;

					if (!f.acceptInfiniteParams && parameters.length > f.parameterNames.size()) {
						parameters = truncateArguments(parameters, f.parameterNames.size());
						ZPECore.printWarning("too many arguments for the function `" + f.name + "`.");
					}

					for (ZPEType p : parameters) {
						String id = f.parameterNames.get(pos);
						f.setParameter(id, p);
						pos++;
					}
					value = f.run();
				} else {
					value = f;
				}
				return value;
			}
			case IS_EMPTY: {
				ZPEType[] params = generateArguments(node.left);

				// Only the first argument is inspected; a value that is not a list, map, string or
				// object yields the number -1 instead of a boolean.
				ZPEType o = params[0];

				if (o instanceof ZPEList) {

					value = new ZPEBoolean(((ZPEList) o).isEmpty());
				} else if (o instanceof ZPEMap) {
					value = new ZPEBoolean(((ZPEMap) o).isEmpty());
				} else if (o instanceof ZPEString) {
					value = new ZPEBoolean(o.toString().isEmpty());
				} else if (o instanceof ZPEObject) {
					value = new ZPEBoolean(((ZPEObject) o).isEmpty());
				} else {
					value = new ZPENumber(-1);
				}
				return value;
			}
			case IS_SET:
				value = new ZPEBoolean(isSet(node));
				return value;
			case UNSET:
				value = new ZPEBoolean(unset(node));
				return value;
			case ASSIGN: {
				// The variable is read back after assignment so the expression's value is what was
				// stored.
				getCurrentFunction().assignVariable(node);
				value = getCurrentFunction().getVariable(node.middle.id);
				return value;
			}
			case INCREMENT: {
				String i = node.id;

				// The stored number is incremented in place, and a separate ZPENumber holding the
				// new value is returned; with x = 4, both x and the result are 5.
				value = context.getVariable(i);
				ZPENumber tmp = (ZPENumber) value;
				value = new ZPENumber(tmp.doubleValue() + 1);
				tmp.increment(1);
				context.setProperty(i, tmp);
				return value;
			}
			case PRE_INCREMENT: {
				String i = node.id;

				// The stored number object is incremented in place and that same object is
				// returned.
				value = context.getVariable(i);
				((ZPENumber) value).increment(1);

				context.setProperty(i, value);
				return value;
			}
			case DECREMENT: {
				String i = node.id;

				value = context.getVariable(i);
				ZPENumber tmp = (ZPENumber) value;
				value = new ZPENumber(tmp.doubleValue() - 1);
				tmp.decrement(1);
				context.setProperty(i, tmp);
				return value;
			}
			case PRE_DECREMENT: {
				String i = node.id;

				value = context.getVariable(i);
				((ZPENumber) value).decrement(1);

				context.setProperty(i, value);
				return value;
			}
			case ADD_ASSIGN: {
				String i = node.id;

				// The variable comes from context while the right-hand side is evaluated in the
				// current function. The stored number is mutated in place and returned.
				ZPENumber v = (ZPENumber) context.getVariable(i);
				IAST val = (IAST) node.value;
				ZPENumber inc = (ZPENumber) evaluateExpression(val, getCurrentFunction());

				v.increment(inc.doubleValue());
				context.setProperty(i, v);

				value = v;
				return value;
			}
			case SUBTRACT_ASSIGN: {
				String i = node.id;

				ZPENumber v = (ZPENumber) context.getVariable(i);
				IAST val = (IAST) node.value;
				ZPENumber inc = (ZPENumber) evaluateExpression(val, getCurrentFunction());

				v.decrement(inc.doubleValue());
				context.setProperty(i, v);

				value = v;
				return value;
			}
			case NEW: {
				// Only an entity context can construct; otherwise the result is null.
				// "Module::Name" asks that module for the structure. Otherwise the search walks up
				// the parents, checking records before structures at each level, so the nearest
				// definition wins. Built-in and imported objects are the last resort. Each
				// ZPEObject result is constructed with node.value as its arguments, and a missing
				// name prints a warning and yields null.
				if (context instanceof ZPEEntity) {
					boolean found = false;
					String id = node.id;
					if (id.contains("::")) {
						String[] parts = id.split("::");
						ZPEModule m = modules.get(parts[0]);
						value = m.getStructure(parts[1], getCurrentFunction());
						found = true;
					} else {
						// Walk up through the parents looking for a record or structure definition
						ZPEPropertyWrapper current = context;
						while (current != null && !found) {
							ZPEEntity currentEntity = (ZPEEntity) current;
							if (currentEntity.hasRecord(id)) {
								value = currentEntity.generateRecord(node, (ZPEFunction) current);
								found = true;
							} else if (currentEntity.hasStructure(id)) {
								if (current instanceof ZPEFunction) {
									value = currentEntity.generateStructure(node, (ZPEFunction) current);
								} else if (current instanceof ZPEModule) {
									value = currentEntity.generateStructure(node, (ZPEModule) current);
								}
								found = true;
							}
							if (!found) {
								current = current.getParent();
							}
						}
					}

					if (!found) {
						value = checkForStructure(id);
						if (value != null) {
							((ZPEObject) value).construct((IAST) node.value);
						}
					} else if (value instanceof ZPEObject) {
						((ZPEObject) value).construct((IAST) node.value);
					}

					if (value == null) {
						ZPECore.printWarning("Structure " + id + " not found.");
						return value;
					}
				}
				return value;
			}
			case MEMBER:
				value = accessorEvaluate(node);
				return value;
			case VALUE_MEMBER: {
				ZPEFunction currentFunc = getCurrentFunction();
				// Objects get this runtime attached before the member is resolved. Other chainable
				// values run a native method when the member is a call. A non-call member is
				// supported only for records, as a field read; every other case gives UNDEFINED.
				ZPEType s = evaluateExpression(node.left, currentFunc);

				if (s instanceof ZPEObject) {
					((ZPEObject) s).setRuntime(this);
					return ((ZPEObject) s).getInnerValue((IAST) node.value, currentFunc).getReturnValue();
				}
				if (!(s instanceof ZPEMemberType)) {
					throw new IncorrectDataTypeException("Chainable Type", "Chained method");
				}

				ZPEMemberType obj = (ZPEMemberType) s;
				obj.setParent(this);

				IAST f = (IAST) node.value;
				if (f.type == CALL) {
					obj = obj.runNative(f, generateArguments((IAST) f.value));
					value = obj.getReturnValue();
				} else {
					if (obj instanceof ZPERecord) {
						value = ((ZPERecord) obj).getField(((IAST) node.value).id);
					} else {
						value = ZPECore.UNDEFINED;
					}
				}

				return value;
			}
			case VARIABLE_CALL: {
				// A FunctionReference receives the unevaluated argument tree. A ZPEFunction gets
				// evaluated arguments bound by position, with extras cut and a warning printed.
				ZPEType v = context.getVariable(node.left.id);
				if (v instanceof FunctionReference) {
					FunctionReference f = (FunctionReference) v;
					value = f.execute((IAST) node.value);
					return value;
				} else if (!(v instanceof ZPEFunction)) {
					throw new IncorrectDataTypeException("function", "lambda call");
				}
				ZPEType[] parameters = generateArguments((IAST) node.value);

				ZPEFunction f = (ZPEFunction) v;

				int pos = 0;

				if (!f.acceptInfiniteParams && parameters.length > f.parameterNames.size()) {
					parameters = truncateArguments(parameters, f.parameterNames.size());

					ZPECore.printWarning("too many arguments for the function " + f.name + ".");
				}

				for (ZPEType p : parameters) {
					String id = f.parameterNames.get(pos);
					f.setParameter(id, p);
					pos++;
				}
				value = f.run();

				return value;
			}
			case NEGATE: {
				// Only the first argument is used; a value that is neither a number nor a boolean
				// gives false.
				ZPEType[] arguments = generateArguments((IAST) node.value);
				if (arguments[0] instanceof ZPENumber) {
					value = ((ZPENumber) arguments[0]).negate();
				} else if (arguments[0] instanceof ZPEBoolean) {
					value = ((ZPEBoolean) arguments[0]).invert();
				} else {
					return new ZPEBoolean(false);
				}
				return value;
			}
			case REFERENCE: {
				String i = node.id;
				// Returns the stored value without the copy the VARIABLE case makes, so changes
				// made through the result reach the variable.
				return context.getVariable(i);
			}
			case INDEX: {
				ZPEType variable = evaluateExpression(node.left, context);
				ZPEType index;

				// A RANGE index becomes a Pair of evaluated lower and upper bounds, which getIndex
				// reads as a slice. A bad container prints a warning and leaves the result null.
				if (node.value != null && ((IAST) node.value).type == RANGE) {
					IAST indices = (IAST) node.value;
					index = new Pair(evaluateNode(indices.left), evaluateNode(indices.middle));
				} else {
					index = evaluateExpression((IAST) node.value, context);
				}
				try {
					value = getIndex(variable, index);
				} catch (UnacceptableTypeException e) {
					ZPECore.printWarning(e.getMessage());
				}

				return value;
			}
			case TUPLE: {
				// With node.left, a tuple type is declared from the type byte of each child in
				// order. With node.middle, the existing tuple named node.id has its slots 0, 1, 2
				// and so on filled from the evaluated arguments.
				if (node.left != null) {

					ArrayList<Byte> bytes = new ArrayList<>();
					IAST current = node.left;
					while (current != null) {
						bytes.add(current.type);
						current = current.next;
					}
					byte[] obytes = new byte[bytes.size()];

					for (int i = 0; i < bytes.size(); i++) {
						obytes[i] = bytes.get(i);
					}

					value = new ZPETuple(obytes);

				} else if (node.middle != null) {
					if (getCurrentFunction().hasVariable(node.id)) {
						ZPETuple t = (ZPETuple) getCurrentFunction().getVariable(node.id);
						ZPEType[] params = generateArguments(node.middle);
						int i = 0;
						for (ZPEType param : params) {
							t.setValue(param, i++);
						}
						value = t;
					} else {
						throw new ZPERuntimeException("No tuple with the ID " + node.id + " has been defined.");
					}
				}
				break;
			}
			case UNARY_NEGATE: {
				// Handles only a variable or a literal operand; any other operand, or a variable
				// that is not a number, leaves the result null.
				IAST val = (IAST) node.value;
				if (val.type == VARIABLE) {
					ZPEType v = context.getVariable(val.id);

					if (v instanceof ZPENumber) {
						value = ((ZPENumber) v).negate();
					}
				} else if (val.type == REAL || val.type == INTEGER) {
					ZPENumber n = new ZPENumber((Number) val.value);
					value = n.negate();
				} else if (val.type == BOOLEAN) {
					ZPEBoolean b = new ZPEBoolean(((Boolean) val.value));
					value = b.invert();
				}

				return value;
			}
			case SIZE: {
				// Only the first argument is inspected; anything that is not a list, map or string
				// reports size -1.
				ZPEType[] params = generateArguments(node.left);

				ZPEType o = params[0];

				if (o instanceof ZPEList) {
					value = new ZPENumber(((ZPEList) o).size());
				} else if (o instanceof ZPEMap) {
					value = new ZPENumber(((ZPEMap) o).size());
				} else if (o instanceof ZPEString) {
					value = new ZPENumber(o.toString().length());
				} else {
					value = new ZPENumber(-1);
				}
				return value;
			}
			case INTERPOLATION: {
				// Builds a string from literal parts and evaluated parts
				StringBuilder output = new StringBuilder();
				IAST current = (IAST) node.value;
				while (current != null) {
					// Literal parts are appended as they are and every other part is evaluated and
					// converted with toString; "Hi " followed by a variable holding "Ann" gives
					// "Hi Ann".
					if (current.type == STRING) {
						output.append(current.value.toString());
					} else {
						output.append(evaluateNode(current).toString());
					}
					current = current.next;
				}
				value = new ZPEString(output.toString());
				return value;
			}
			case GLOBAL:
				System.out.println(node.id);
			case MATCH: {
				// An optional default is evaluated first from node.middle.left. Cases are tried in
				// chain order with LAME.evaluateEquality and the first match's result is returned.
				// With no match the default, or null, is the result.
				if (node.middle != null) {
					value = evaluateNode(node.middle.left);
				}
				ZPEType comparator = evaluateNode((IAST) node.value);
				IAST current = node.left;
				while (current != null) {
					ZPEType currentValue = evaluateNode(current.left);
					if (LAME.evaluateEquality(currentValue, comparator)) {
						value = evaluateNode(current.middle);
						return value;
					}
					current = current.next;
				}
				return value;
			}
			case MULTIPLY_ASSIGN: {
				String i = node.id;

				// Mutates the stored number in place with setValue.
				ZPENumber v = (ZPENumber) context.getVariable(i);
				IAST val = (IAST) node.value;
				ZPENumber factor = (ZPENumber) evaluateExpression(val, getCurrentFunction());

				v.setValue(v.doubleValue() * factor.doubleValue());
				context.setProperty(i, v);

				value = v;
				return value;
			}
			case DIVIDE_ASSIGN: {
				String i = node.id;

				ZPENumber v = (ZPENumber) context.getVariable(i);
				IAST val = (IAST) node.value;
				ZPENumber divisor = (ZPENumber) evaluateExpression(val, getCurrentFunction());

				// Ordinary double division, so dividing 5 by 0 stores Infinity rather than
				// failing.
				v.setValue(v.doubleValue() / divisor.doubleValue());
				context.setProperty(i, v);

				value = v;
				return value;
			}
			case POWER_ASSIGN: {
				String i = node.id;

				ZPENumber v = (ZPENumber) context.getVariable(i);
				IAST val = (IAST) node.value;
				ZPENumber exponent = (ZPENumber) evaluateExpression(val, getCurrentFunction());

				// Uses Math.pow on doubles; 2 with exponent 10 stores 1024.0.
				v.setValue(Math.pow(v.doubleValue(), exponent.doubleValue()));
				context.setProperty(i, v);

				value = v;
				return value;
			}
			case RECORD_FIELD:
				break;
			case RANGE_LIST: {
				// Builds a list over the range [lower, upper), optionally mapped through a function
				IAST valuesNode = node.left;
				ZPEType lower = evaluateExpression(valuesNode.left, context);
				ZPEType upper = evaluateExpression(valuesNode.middle, context);
				ZPEList list = new ZPEList();

				if (node.middle != null) {
					// There is a lambda function
					ZPEFunction f = FunctionReference.asFunction(evaluateExpression(node.middle, context));
					// Counts from lower up to but excluding upper in steps of 1, so 2 and 5 give
					// 2, 3, 4. With a lambda, the same function object is reused: its first
					// parameter, if any, is set to each i and the results of run are collected.
					for (double i = ((ZPENumber) lower).doubleValue(); i < ((ZPENumber) upper).doubleValue(); i++) {
						if (!f.parameterNames.isEmpty()) {
							f.setParameter(f.parameterNames.get(0), new ZPENumber(i));
						}
						list.add(f.run());
					}
				} else {
					for (double i = ((ZPENumber) lower).doubleValue(); i < ((ZPENumber) upper).doubleValue(); i++) {
						list.add(new ZPENumber(i));
					}
				}

				value = list;
				return value;
			}
			case FUNCTION_TYPE: {
				// Resolution order is a user function visible from the current function (stored as
				// a fresh instance), then a built-in method class, then a built-in alias.
				// Otherwise the result is UNDEFINED.
				FunctionReference f = new FunctionReference(this, getCurrentFunction());
				if (getCurrentFunction().getFunction(node.id) != null) {
					f.setRef(node.id, getCurrentFunction().getFunction(node.id).getInstanceOfMe());
					value = f;
				} else if (YASSPredefinedFunctions.hasInternalMethod(node.id)) {
					f.setRef(node.id, getInternalMethod(node.id));
					value = f;
				} else if (YASSPredefinedFunctions.hasInternalAlias(node.id)) {
					f.setRef(node.id, ZPEInstance.BUILT_IN_COMMANDS.getInternalMethodFromAlias(node.id));
					value = f;
				} else {
					value = ZPECore.UNDEFINED;
				}
				return value;
			}
			default:
				// Only the codes accepted by isExpression go to LAME; any other node type
				// evaluates to null.
				if (isExpression(node.type)) {
					value = LAME.evaluateExpressions(node);
				}
				return value;
		}

		// Record field access
		Object current = getCurrentFunction().getVariable(node.id);
		// The variable named node.id is read; only when it holds a record does the field named
		// node.left.id replace the value computed by the switch.
		if (current instanceof ZPERecord) {
			value = ((ZPERecord) current).getField(node.left.id);
		}
		return value;
	}

	// Builds a declared function and its parameter list. Default values in ASSIGN parameters are
	// evaluated once, when the function is built, in the current function's scope. Other
	// parameters start as null, so f(a, b = 2) begins with a null and b equal to 2.
	ZPEFunction astToFunction(final IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		ZPEFunction f = new ZPEFunction(this, node.id, node, false);

		if (node.middle != null && node.middle.type == DOCUMENTATION) {
			f.documentation = node.middle.value;
		}

		if (node.returnTypes != null) {
			f.returnTypes = node.returnTypes;
		}

		f.scope = node.scope;

		IAST current_node = (IAST) node.value;

		boolean working = true;
		while (working) {
			if (current_node == null) {
				break;
			}
			String id = current_node.id;

			if (current_node.type == ASSIGN) {
				id = current_node.middle.id;
				ZPEType value = evaluateExpression((IAST) current_node.value, getCurrentFunction());
				f.addParameter(id, MIXED_TYPE);
				f.setParameter(id, value);
			} else if (current_node.type == TYPED_PARAMETER) {
				id = current_node.left.id;
				f.addParameter(id, current_node.middle.type);
			} else {
				if (current_node.type == VARARGS) {
					f.acceptInfiniteParams = true;
				}
				f.addParameter(id, MIXED_TYPE);
				f.setParameter(id, null);
			}

			if (current_node != null && current_node.next != null) {
				current_node = current_node.next;
			} else {
				working = false;
			}

		}

		return f;
	}

	// Every registered function gets the global scope as its parent. In case-insensitive mode the
	// name is lower-cased so lookups match regardless of case.
	private void addFunction(final String id, ZPEFunction f) {
		if (ZPEInstance.CASE_INSENSITIVE) {
			f.parent = globalFunction;
			globalFunction.functionMap.put(id.toLowerCase(), f);
		} else {
			f.parent = globalFunction;
			globalFunction.functionMap.put(id, f);
		}
	}

	// An existing variable keeps its ZPEVariable object, scope and type and only gets the new
	// value. A new one is created with the scope cast to a byte, so -1 stays -1.
	void addGlobalVariable(final String name, final ZPEType value, final int scope, byte type) throws ZPERuntimeException {
		if (globalFunction.variableMap.containsKey(name)) {

			globalFunction.getRawVariable(name).setValue(value);
		} else {
			globalFunction.variableMap.put(name, new ZPEVariable(name, value, (byte) scope, globalFunction, type));
		}
	}

	void removeGlobalVariable(final String name) {
		globalFunction.removeProperty(name);
	}

	boolean globalVariableExists(String name) {
		return globalFunction.variableMap.containsKey(name);
	}

	private Set<Map.Entry<String, ZPEVariable>> getGlobalVariableEntrySet() {
		return globalFunction.variableMap.entrySet();
	}

	Set<String> getGlobalVariableKeyset() {
		return globalFunction.variableMap.keySet();
	}

	// THIS resolves to the current function's owning object; any other target is evaluated. A
	// non-object raises IncorrectDataTypeException. The runtime is attached before the member is
	// resolved so the object's code runs in this environment.
	ZPEType accessorEvaluate(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {

		ZPEFunction currentFunc = getCurrentFunction();
		ZPEType parent;

		if (node.middle != null && node.middle.type == THIS) {
			parent = currentFunc.getParentObject();
		} else {
			parent = evaluateExpression(node.middle, currentFunc);
		}

		if (!(parent instanceof ZPEObject)) {
			throw new IncorrectDataTypeException("object or structure", "accessor evaluate");
		}

		ZPEObject obj = (ZPEObject) parent;
		obj.setRuntime(this);
		obj = obj.getInnerValue((IAST) node.value, getCurrentFunction());

		return obj.getReturnValue();
	}

	/**
	 * An evaluate method for index expressions.
	 *
	 * @param node the node.
	 * @return the value of the evaluated code.
	 * @throws ZPEException       if there is an exception raised.
	 * @throws ExitHalt           if there is a special exit halt.
	 * @throws BreakPointHalt     if there is a breakpoint halt.
	 * @throws IncorrectDataTypeException if an incorrect data type is found.
	 * @throws InternalException  if a breakdown in the interpreter has occurred
	 */
	Object indexEvaluate(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		// Resolves the target exactly as accessorEvaluate does, but returns the member's value
		// typed as Object.
		ZPEFunction currentFunc = getCurrentFunction();
		Object parent;
		if (node.middle != null && node.middle.type == THIS) {
			parent = currentFunc.getParentObject();
		} else {
			parent = evaluateExpression(node.middle, currentFunc);
		}

		if (!(parent instanceof ZPEObject)) {
			throw new IncorrectDataTypeException("object or structure", "accessor evaluation");
		}

		ZPEObject obj = (ZPEObject) parent;
		obj.setRuntime(this);
		obj = obj.getInnerValue((IAST) node.value, getCurrentFunction());

		return obj.getReturnValue();
	}

	ZPEType evaluateFunction(IAST node) throws ZPERuntimeException, ExitHalt, BreakPointHalt, ZPEException {
		// Allows at most 1024 nested calls. The counter is decremented in finally, so a call that
		// throws still releases its level.
		if (currentStackDepth >= MAX_STACK_DEPTH) {
			throw new StackFrameDepthExceeded();
		}

		currentStackDepth++;
		String id = node.id;

		try {

			IAST argumentAST = (IAST) node.value;

			ZPEType value = evaluateFunction(id, argumentAST);

			// A trailing index on the call, such as f()[2], is applied to the returned value.
			if (node.left != null && node.left.type == INDEX) {
				ZPEType index = evaluateExpression((IAST) node.left.value, getCurrentFunction());
				try {
					value = getIndex(value, index);
				} catch (UnacceptableTypeException e) {
					ZPECore.printWarning(e.getMessage());
				}
			}

			return value;

		} catch (ClassCastException e) {
			System.out.println(e.getMessage());
			ZPECore.log(e.getMessage());

			if (node.type == CALL) {
				ZPECore.printError("Function call to `" + node.id + " " + node.value.toString() + "` not configured correctly or incorrect call syntax.");
			}
		} finally {
			currentStackDepth--;
		}
		return null;
	}

	ZPEType evaluateFunction(String id, IAST paramsAST) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {

		// Internal functions
		if (YASSPredefinedFunctions.hasInternalMethod(id) || YASSPredefinedFunctions.hasInternalAlias(id) || ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.containsKey(id)) {
			// Built-in commands, aliases and plugin commands are tried first. An UndefinedPath
			// result means the built-in declined, and the search continues to user functions.
			ZPEType out = ZPEInstance.BUILT_IN_COMMANDS.runFunction(id, paramsAST, this);
			if (!(out instanceof UndefinedPath)) {
				return out;
			}
		}

		ZPEFunction current = getCurrentFunction();

		// Arguments are evaluated before the lookup, in the caller's scope.
		ZPEType[] parameters = generateArguments(paramsAST);

		// Look in the current function context first, then the global scope
		ZPEFunction f = current.getFunction(id);
		// Functions visible from the current function take precedence over the global map.
		if (f == null && globalFunction.functionMap.containsKey(id)) {
			f = globalFunction.functionMap.get(id);
		}
		if (f != null) {

			int pos = 0;

			if (!f.acceptInfiniteParams && parameters.length > f.parameterNames.size()) {
				parameters = truncateArguments(parameters, f.parameterNames.size());
				ZPECore.printWarning("too many arguments for the function " + f.name + ".");
			}

			// Parameters are bound on the instance returned by getInstanceOfMe rather than on the
			// stored definition.
			f = f.getInstanceOfMe();

			String infParamName = "";
			ZPEList listVariableValue = null;

			// The last parameter collects variadic values. For parameters (a, rest) and arguments
			// 1, 2, 3: a gets 1, 2 is bound as rest0 and 3 as rest1, both are added to a list, and
			// rest is finally set to the list [2, 3].
			if (f.acceptInfiniteParams) {
				listVariableValue = new ZPEList();
				infParamName = f.parameterNames.get(f.parameterNames.size() - 1);
			}

			for (ZPEType p : parameters) {
				String n;
				if (f.acceptInfiniteParams && pos >= (f.parameterNames.size() - 1)) {

					n = infParamName + (pos - f.parameterNames.size() + 1);
					assert listVariableValue != null;
					listVariableValue.add(p);

				} else {
					n = f.parameterNames.get(pos);
				}

				f.addParameter(n);
				f.setParameter(n, p);

				pos++;
			}

			if (f.acceptInfiniteParams) {
				f.addParameter(infParamName);
				f.setParameter(infParamName, listVariableValue);
			}

			return f.run();
		} else if (ZPEInstance.ERROR_LEVEL >= 1) {
			if (Arrays.asList(ZPEInstance.DISABLED_COMMANDS).contains(id)) {
				ZPECore.printWarning("The function call to `" + id + "` lead to an undefined path because it is disabled by the system properties.");
			} else {
				ZPECore.printWarning("The function call to `" + id + "` lead to an undefined path.");
			}
		}

		return ZPECore.UNDEFINED;
	}

	// Binds arguments by position directly on f, without making an instance. Extra arguments are
	// cut silently, and a null function gives null.
	ZPEType runFunction(ZPEFunction f, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
		if (f != null) {
			int pos = 0;

			if (!f.acceptInfiniteParams && arguments.length > f.parameterNames.size()) {
				arguments = truncateArguments(arguments, f.parameterNames.size());
			}

			for (ZPEType p : arguments) {
				String id = f.parameterNames.get(pos);
				f.setParameter(id, p);
				pos++;
			}
			return f.run();
		} else {
			return null;
		}
	}

	// Reads a variable from the current function's scope.
	Object substitute(String s) {
		if (getCurrentFunction() != null) {
			return getCurrentFunction().getVariable(s);
		}
		return null;
	}

	// The node chain alternates key and value, so {1: "a", 2: "b"} arrives as 1 -> "a" -> 2 ->
	// "b". A key with no following value raises IncorrectDataTypeException, and a pair is skipped
	// only when both key and value are null.
	private ZPEMap generateMap(IAST a) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		ZPEMap map = new ZPEMap();

		boolean working = true;

		IAST currentNode = (IAST) a.value;

		while (working) {

			ZPEType key = LAME.evaluateExpressions(currentNode);

			if (currentNode.next == null) {
				throw new IncorrectDataTypeException("association", "generate map");
			}

			currentNode = currentNode.next;
			ZPEType value = LAME.evaluateExpressions(currentNode);

			if (key != null || value != null) {
				map.put(key, value);
			}

			if (currentNode.next != null) {
				currentNode = currentNode.next;
			} else {
				working = false;
			}

		}

		return map;
	}

	// Resolves the library path in this order: f as given, then f + ".yex", then the library
	// directory + f, switching that last one to the library directory + f + ".yex" when it lacks
	// the extension. For "maths" this tries "maths", "maths.yex" and LIB + "maths.yex". Failures
	// are logged and reported as false.
	boolean importLib(String f, String objectID) {
		File m = new File(f);
		if (!m.exists()) {
			if (!m.getAbsolutePath().endsWith(".yex")) {
				m = new File(f + ".yex");
			}

			if (!m.exists()) {
				m = new File(ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY + f);
			}

			if (!m.getAbsolutePath().endsWith(".yex")) {
				m = new File(ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY + f + ".yex");
			}
		}

		try {
			if (m.exists()) {
				includeLibrary(m.getAbsolutePath(), objectID);
				return true;
			} else {
				ZPECore.printWarning("Library file " + m.getAbsolutePath() + " not found.");
				return false;
			}
		} catch (Exception e) {
			ZPECore.log("Could not import library " + m.getAbsolutePath() + ". " + e.getMessage());
			return false;
		}
	}

	// Loads the compiled library into a separate environment at the same permission level, with no
	// passcode, then copies its contents into this one. Loading has openCompiledFile's
	// process-wide effects, such as writing embedded files.
	void includeLibrary(String f, String objectID) throws ZPERuntimeException {

		ZPERuntimeEnvironment temporary_interpreter = new ZPERuntimeEnvironment(this.permission_level);

		try {
			temporary_interpreter.openCompiledFile(f, null);
		} catch (Exception e) {
			ZPECore.log("Could not import library " + f + ". " + e.getMessage());
			throw new ZPERuntimeException("Could not import library " + f + ". ");
		}

		if (objectID == null) {
			// This is the case where the entire library is imported with no object

			for (String fun : temporary_interpreter.globalFunction.functionMap.keySet()) {
				// With no object id, functions and abstract structures whose scope or access is
				// not 1 are merged straight into this global scope, replacing same-named entries.
				if (temporary_interpreter.globalFunction.functionMap.get(fun).scope != 1) {
					globalFunction.functionMap.put(fun, temporary_interpreter.globalFunction.functionMap.get(fun));
				}
			}

			for (String struc : temporary_interpreter.globalFunction.abstractStructureMap.keySet()) {
				if (temporary_interpreter.globalFunction.abstractStructureMap.get(struc).access != 1) {
					globalFunction.abstractStructureMap.put(struc, temporary_interpreter.globalFunction.abstractStructureMap.get(struc));
				}
			}
		} else {
			// This is the case where the library is included into a data object...

			if (!ZPEInstance.IMPORTED_YASS_LIBRARIES.contains(objectID)) {
				// Each object id is imported only once per process because IMPORTED_YASS_LIBRARIES
				// is static. The library's globals become properties of an owner object.
				ZPEObject ownerObj = new ZPEObject(this, globalFunction, objectID);

				// Variables
				for (Map.Entry<String, ZPEVariable> s : temporary_interpreter.getGlobalVariableEntrySet()) {
					ZPEVariable var = s.getValue();
					ownerObj.properties.put(s.getKey(), var);
				}

				// ZPEFunction handling
				for (Map.Entry<String, ZPEFunction> s : temporary_interpreter.globalFunction.functionMap.entrySet()) {
					// Entry functions are left out and the rest are re-parented to the owner
					// object, so their lookups resolve through it.
					if (!s.getKey().equals("main") && !s.getKey().equals("start")) {
						ZPEFunction func = s.getValue();
						func.parent = ownerObj;

						ownerObj.properties.put(s.getKey(), new ZPEVariable(s.getKey(), func, func.scope, ownerObj, MIXED_TYPE));
					}
				}

				// Structure handling

				for (Map.Entry<String, ZPEStructure> s : temporary_interpreter.globalFunction.structureMap.entrySet()) {
					ZPEStructure struct = s.getValue();
					struct.parent = ownerObj;
					ownerObj.setProperty(s.getKey(), struct);
				}

				// The collected properties are then wrapped in a ZPEStructure from clones of the
				// owner's maps. It is registered in the structure map and as a global variable
				// with scope 2 under the object id.
				ownerObj.setId(objectID);

				ZPEStructure s = new ZPEStructure(this, globalFunction, objectID);
				s.properties = ownerObj.properties.clone();
				s.abstractStructureMap = (HashMap<String, AbstractStructure>) ownerObj.abstractStructureMap.clone();

				globalFunction.structureMap.put(objectID, s);
				addGlobalVariable(objectID, s, 2, MIXED_TYPE);

				ZPEInstance.IMPORTED_YASS_LIBRARIES.add(objectID);
			}
		}
	}

	// Checks built-in methods first, then plugin commands, then aliases, and returns null when
	// none matches.
	Object getInternalFunction(String id) {
		if (YASSPredefinedFunctions.hasInternalMethod(id)) {
			return YASSPredefinedFunctions.getInternalMethod(id);
		} else if (ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.containsKey(id)) {
			return ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.get(id);
		} else if (YASSPredefinedFunctions.hasInternalAlias(id)) {
			return ZPEInstance.BUILT_IN_COMMANDS.getInternalMethodFromAlias(id);
		} else {
			return null;
		}
	}

	// Accepts the EXPRESSION symbol and the code -8 as expression nodes.
	boolean isExpression(int symbol) {
		return symbol == EXPRESSION || symbol == -8;
	}

	Object runZPEFunction(ZPEFunction f) throws ExitHalt, ZPERuntimeException, BreakPointHalt {
		return f.run();
	}

	/**
	 * Runs through the code.
	 *
	 * @param arguments The current ABS tree being traversed.
	 * @return Array of evaluated arguments.
	 * @throws ZPEException       if there is an exception raised.
	 * @throws ExitHalt           if there is a special exit halt.
	 * @throws BreakPointHalt     if there is a breakpoint halt.
	 * @throws InternalException  if a breakdown in the interpreter has occurred
	 */
	ZPEType[] generateArguments(final IAST arguments) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		// An empty argument node, meaning NO_ARGUMENTS or code -6 with neither value nor next,
		// gives an empty array. A -6 header followed by nodes is skipped. Each node is evaluated
		// in the current function, and a multiple-return result is turned into a single list so it
		// counts as one argument.
		ArrayList<ZPEType> values = new ArrayList<>();

		IAST currentNode = arguments;

		if ((arguments.type == NO_ARGUMENTS || arguments.type == -6) && arguments.value == null && arguments.next == null) {
			return new ZPEType[0];
		} else if (arguments.type == -6 && arguments.next != null) {
			currentNode = arguments.next;
		}

		while (true) {
			ZPEType value = evaluateExpression(currentNode, getCurrentFunction());

			if (value instanceof ZPEMultipleReturnArray) {
				value = ((ZPEMultipleReturnArray) value).toList();
			}

			values.add(value);

			if (currentNode.next == null) {
				break;
			}

			currentNode = currentNode.next;

		}

		ZPEType[] output = new ZPEType[values.size()];
		int i = 0;
		for (ZPEType t : values) {
			output[i] = t;
			i++;
		}

		return output;
	}

	// Checks a declared type byte against a literal node type. LIST_TYPE accepts map literals as
	// well as lists, and OBJECT_TYPE accepts anything: NUMBER_TYPE with INTEGER gives true, and
	// STRING_TYPE with INTEGER gives false.
	static boolean isAssignedValueOfType(byte type, byte val) {
		if (type == STRING_TYPE && val == STRING) {
			return true;
		} else if (type == NUMBER_TYPE && (val == INTEGER || val == REAL)) {
			return true;
		} else if (type == BOOLEAN_TYPE && val == BOOLEAN) {
			return true;
		} else if (type == LIST_TYPE && val == LIST) {
			return true;
		} else if (type == LIST_TYPE && val == MAP) {
			return true;
		} else if (type == FUNCTION_TYPE && val == FUNCTION) {
			return true;
		}
		return type == OBJECT_TYPE;
	}

	ZPEFunction getCurrentFunction() {
		// Returns the function at the top of the stack or the global.
		if (!callStack.isEmpty()) {
			// When the stack is empty the global function is the current scope.
			return callStack.peek();
		}
		return globalFunction;
	}

	void pushToCallStack(ZPEFunction f) {
		callStack.push(f);
	}

	void removeFromCallStack() {
		callStack.pop();
	}

	// Rebuilds the $_SYSTEM map on each call, replacing the previous one. SCRIPT_PATH must be set
	// because its absolute path is read. AVAILABLE_PROCESSORS is stored as a string, and
	// START_TIME wraps ZPEInstance.StartTime in a DateObject.
	protected void addSystemVariable() throws ZPERuntimeException {
		ZPEMap sys = new ZPEMap();

		sys.put(new ZPEString("HOME_DIR"), new ZPEString(System.getProperty("user.home")));
		sys.put(new ZPEString("EXEC_PATH"), new ZPEString(ZPEInstance.EXECUTABLE_PATH));
		sys.put(new ZPEString("CWD"), new ZPEString(ZPEInstance.CWD));
		sys.put(new ZPEString("DOCUMENT_ROOT"), new ZPEString(ZPEInstance.DOCUMENT_ROOT));
		sys.put(new ZPEString("SCRIPT_PATH"), new ZPEString(ZPEInstance.SCRIPT_PATH.getAbsolutePath()));
		sys.put(new ZPEString("AVAILABLE_PROCESSORS"), new ZPEString("" + Runtime.getRuntime().availableProcessors()));

		DateObject d = new DateObject(this, globalFunction);
		d.setDate(ZPEInstance.StartTime);
		sys.put(new ZPEString("START_TIME"), d);
		sys.put(new ZPEString("CURRENT_USER"), new ZPEString(System.getProperty("user.name", "")));
		sys.put(new ZPEString("TMP_DIR"), new ZPEString(System.getProperty("java.io.tmpdir", "")));

		globalFunction.setProperty("$_SYSTEM", sys);
	}

	// Keeps the first len arguments. Callers only use it when args is longer than len, so the copy
	// stays in bounds.
	private static ZPEType[] truncateArguments(ZPEType[] args, int len) {
		ZPEType[] duplicate = new ZPEType[len];
		System.arraycopy(args, 0, duplicate, 0, len);
		return duplicate;
	}

	// Executes one statement node in func's scope. Once func has a pending return, every further
	// node just yields func.lastReturn, so the rest of the body is skipped. Statements that break
	// out of the switch return false; some return null or a value of their own.
	static ZPEType constructTraverse(final IAST node, ZPEFunction func, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		if (func.mustReturn) {
			return func.lastReturn;
		}
		switch (node.type) {
			case LABEL:
				System.out.println("LABEL: " + node.id);
				return new ZPEString("Hello");
			case MODULE: {
				// The module object built from the node is returned as the statement's result.
				return new ZPEModule(runtime, node.id, (IAST) node.value);
			}
			case BREAKPOINT:
				if (ZPEInstance.DEBUGGING) {
					throw new BreakPointHalt();
				}
				// Without debugging, execution continues into the try/catch handling below
			case TRY: {
				// node.value names the variable that receives an ExceptionObject with the message.
				// A variable that already has that name is saved and restored after the handler,
				// otherwise the name is removed. Only ZPEException, ZPERuntimeException and
				// IndexOutOfBoundsException are caught; others propagate.
				IAST good_path = node.left;
				IAST bad_path = node.middle;
				String id = "";

				if (node.value != null) {
					id = node.value.toString();
				}

				ZPEType temp_value = null;
				boolean reset_after = false;

				if (!ZPEHelperFunctions.isUndefined(func.getVariable(id))) {
					temp_value = func.getVariable(id);
					reset_after = true;
				}

				try {
					if (good_path != null) {
						func.traverse(good_path);
					}
				} catch (ZPEException | ZPERuntimeException | IndexOutOfBoundsException e) {
					func.setProperty(id, new ExceptionObject(runtime, func, e.getMessage()));

					if (bad_path != null) {
						func.traverse(bad_path);
					}

					if (reset_after) {
						func.setProperty(id, temp_value);
					} else {
						func.removeProperty(id);
					}
				}
				break;
			}
			case CALL:

				// The call's result is discarded because this is a statement.
				runtime.evaluateFunction(node);
				break;
			case FUNCTION:
			case STATIC_FUNCTION: {
				// Declares a nested function whose parent is the enclosing function and reads its
				// parameter list like the lambda case.
				ZPEFunction f = new ZPEFunction(runtime, node.id, node, false);

				f.parent = func;

				IAST current_node = (IAST) node.value;

				boolean working = true;
				while (working) {
					if (current_node == null) {
						break;
					}
					String id = current_node.id;

					if (current_node.type == VARARGS) {
						f.acceptInfiniteParams = true;
						f.addParameter(id);
					} else if (current_node.type == TYPED_PARAMETER) {
						id = current_node.left.id;
						f.addParameter(id, current_node.middle.type);
					} else {
						f.addParameter(id);
					}

					if (current_node != null && current_node.next != null) {
						current_node = current_node.next;
					} else {
						working = false;
					}

				}
				if (node.returnTypes != null) {
					f.returnTypes = node.returnTypes;
				}

				// Global-scope declarations go into the owning runtime's global map; all others
				// stay local to func.
				if (node.scope == GLOBAL) {
					// Global functions must be added to the global map in the interpreter
					func.ownerRuntime.globalFunction.functionMap.put(node.id, f);
				} else {
					func.functionMap.put(node.id, f);
				}
				break;
			}
			case UNSET:
				return new ZPEBoolean(runtime.unset(node));
			case ASSIGN:
				func.assignVariable(node);
				return null;
			case IF: {

				IAST n = (IAST) node.value;

				// Runs the body when the condition is true. Otherwise the else chain is walked:
				// each ELSE_IF is tested in order, and the first other node is treated as the
				// final else and run.
				boolean eval = ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(n));

				if (eval && node.left != null) {
					func.traverse(node.left);
				} else {
					if (node.middle != null) {
						for (IAST cur = node.middle; cur != null; cur = cur.next) {

							if (cur.type == ELSE_IF) {
								IAST v = (IAST) cur.value;

								if (ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(v))) {
									if (cur.left != null) {
										func.traverse(cur.left);
										break;
									}
								}
							} else {
								func.traverse(cur.left);
								break;
							}
						}
					}
				}

				break;
			}
			case SWITCH: {
				String v = node.id;
				Map<Object, IAST> map = (Map<Object, IAST>) node.value;

				// The switch variable is compared as a string after removeExcessDecimalPoints; an
				// unmatched value runs node.middle as the default when present.
				String c = runtime.substitute(v).toString();
				c = HelperFunctions.removeExcessDecimalPoints(c);

				if (map.containsKey(c)) {
					func.traverse(map.get(c));
				} else if (node.middle != null) {
					func.traverse(node.middle);
				}

				break;
			}
			case WHILE: {
				IAST n = (IAST) node.value;
				// The condition is checked once before the loop and again at the top of each pass.
				// The loop stops on a false condition, a pending return or a break flag.
				ZPEType res = runtime.LAME.evaluateExpressions(n);
				boolean eval = ZPEHelperFunctions.ToBoolean(res);

				while (eval && !func.mustReturn && !func.mustBreak()) {
					eval = ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(n));
					if (!eval) {
						break;
					}
					if (node.left != null) {
						func.traverse(node.left);
					}
				}
				break;
			}
			case UNTIL: {
				IAST n = (IAST) node.value;
				// The inverse of WHILE: the body repeats while the condition is false.
				boolean eval = ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(n));

				while (!eval && !func.mustReturn && !func.mustBreak()) {
					eval = ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(n));
					if (eval) {
						break;
					}
					if (node.left != null) {
						func.traverse(node.left);
					}
				}
				break;
			}
			case FOR: {
				// The loop variable is removed afterwards only when it did not exist before the
				// loop.
				String id = extractVariableId(node.middle.left);
				boolean deleteAfter = !func.variableMap.containsKey(id);

				if (node.middle.left.type == ASSIGN) {
					func.traverse(node.middle.left);
				} else {
					ZPEType v = runtime.evaluateExpression(node.middle.left, runtime.getCurrentFunction());
					func.setProperty(id, v);
				}

				boolean singleNumberIncrement = false;
				boolean assess_before = false;
				ZPENumber inc = new ZPENumber(0);

				IAST mid = (IAST) node.middle.value;

				IAST midNode = (IAST) mid.value;

				// A numeric literal step adds that number after each pass. A pre-increment or
				// pre-decrement step runs before each condition test, so the first body pass
				// already sees the stepped value. Any other step runs after the body.
				if (midNode.type == INTEGER || midNode.type == REAL) {
					singleNumberIncrement = true;
					inc = (ZPENumber) runtime.evaluateExpression(midNode, func);
				} else if (mid.type == PRE_DECREMENT || mid.type == PRE_INCREMENT) {
					assess_before = true;
				}

				IAST condexp = (IAST) node.value;

				boolean eval = ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(condexp));

				while (eval && (!func.mustReturn)) {
					if (assess_before) {
						func.traverse(midNode);
					}

					eval = ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(condexp));

					if (!eval) {
						break;
					}
					// The body starts at node.left.next; node.left itself is the header.
					if (node.left.next != null) {
						func.traverse(node.left.next);
					}

					if (func.mustBreak()) {
						break;
					}

					if (singleNumberIncrement) {
						ZPENumber v1 = (ZPENumber) func.getVariable(id);
						v1.increment(inc.currentValue());
						func.setProperty(id, v1);
					} else {
						if (!assess_before) {
							func.traverse(midNode);
						}
					}

				}
				if (func.variableMap.containsKey(id) && deleteAfter) {
					func.variableMap.remove(id);
				}
				break;
			}
			case FOR_TO: {
				// Counts in whole numbers from the initial value up to, but not including, the
				// bound.
				String id = extractVariableId(node.middle.left);
				boolean variableAlreadyDefined = func.variableMap.containsKey(id);

				if (node.middle.left.type == ASSIGN) {
					func.traverse(node.middle.left);
				} else {
					ZPEType v = runtime.evaluateExpression(node.middle.left, func);
					func.setProperty(id, v);
				}

				ZPEVariable loopVar = func.getRawVariable(id);
				long currentValue = HelperFunctions.stringToLong(runtime.evaluateNode(node.middle.left).toString());
				long maxValue = (node.value instanceof IAST)
					? HelperFunctions.stringToLong(runtime.evaluateExpression((IAST) ((IAST) node.value).value, func).toString())
					: HelperFunctions.stringToLong(node.value.toString());

				((ZPENumber) loopVar.getValue()).setValue(currentValue);

				// The direction is fixed once from the start value. 0 to 3 runs 0, 1, 2; 5 to 2
				// runs 5, 4, 3; equal values run nothing. The loop variable's number is updated in
				// place each pass.
				boolean ascending = currentValue < maxValue;

				while ((ascending ? currentValue < maxValue : currentValue > maxValue) && (!func.mustReturn)) {
					if (node.left.next != null) {
						func.traverse(node.left.next);
					}

					if (func.mustBreak()) {
						break;
					}

					currentValue += ascending ? 1 : -1;
					((ZPENumber) loopVar.getValue()).setValue(currentValue);
				}

				if (!variableAlreadyDefined) {
					func.variableMap.remove(id);
				}
				break;
			}
			case INCREMENT:
			case PRE_INCREMENT: {
				// As statements these mutate the stored number in place and produce no value.
				String i = node.id;

				ZPEType value = func.getVariable(i);
				((ZPENumber) value).increment(1);

				func.setProperty(i, value);

				return null;
			}
			case DECREMENT:
			case PRE_DECREMENT: {
				String i = node.id;

				ZPEType value = func.getVariable(i);
				((ZPENumber) value).decrement(1);
				func.setProperty(i, value);

				return null;
			}
			case ADD_ASSIGN: {
				String i = node.id;

				// Requires both the variable and the right-hand side to be ZPENumbers; the stored
				// object is changed in place.
				ZPEType value = func.getVariable(i);

				IAST val = (IAST) node.value;
				ZPEType inc = runtime.evaluateExpression(val, func);
				((ZPENumber) value).increment((ZPENumber) inc);

				func.setProperty(i, value);

				return null;
			}
			case SUBTRACT_ASSIGN: {
				String i = node.id;

				ZPEType value = func.getVariable(i);

				IAST val = (IAST) node.value;
				ZPEType inc = runtime.evaluateExpression(val, func);
				((ZPENumber) value).decrement((ZPENumber) inc);

				func.setProperty(i, value);

				return null;
			}
			case DO: {

				IAST n = (IAST) node.value;
				// The body runs once before the condition is first evaluated.
				boolean eval = true;

				while (eval && (!func.mustReturn) && !func.mustBreak()) {
					if (node.left != null) {
						func.traverse(node.left);
					}
					eval = ZPEHelperFunctions.ToBoolean(runtime.LAME.evaluateExpressions(n));
				}
				break;
			}
			case FOR_EACH: {
				// A MAP-shaped target means the two-name "key, value" form. In the one-name form a
				// map or object gives each element's value rather than its key.
				IAST assign = node.left;
				String id2 = null;
				String id1;

				if (assign.middle.type == MAP) {
					id1 = assign.middle.left.value.toString();
					id2 = assign.middle.middle.value.toString();
				} else {
					id1 = assign.middle.value.toString();
				}

				ZPEType stop = null;
				String stopid = null;
				// An optional stop clause exits the loop as soon as the variable stopid equals the
				// evaluated stop value, checked after the loop variables are set and before the
				// body runs.
				if (node.value instanceof IAST) {
					IAST nvalue = (IAST) node.value;
					stopid = nvalue.id;
					stop = runtime.evaluateExpression((IAST) nvalue.value, func);
				}

				ZPEType val = runtime.evaluateNode(assign.left);
				if (val instanceof Iterable) {
					// Iteration goes straight over the value, so maps and objects yield keys that
					// are then used to fetch values. A non-iterable value skips the loop, and the
					// variables are removed only after an iterable loop.
					for (ZPEType value : (Iterable<ZPEType>) val) {
						if (func.mustBreak()) {
							break;
						}

						if (id2 != null) {
							func.setProperty(id1, value);
							if (val instanceof ZPEMap) {
								func.setProperty(id2, ((ZPEMap) val).get(value));
							} else if (val instanceof ZPEObject) {
								func.setProperty(id2, ((ZPEObject) val).properties.get(value.toString()).value);
							}
						} else if (id1 != null) {
							if (val instanceof ZPEMap) {
								func.setProperty(id1, ((ZPEMap) val).get(value));
							} else if (val instanceof ZPEObject) {
								func.setProperty(id1, ((ZPEObject) val).properties.get(value.toString()).value);
							} else {
								func.setProperty(id1, value);
							}
						}

						if (stop != null && stopid != null && runtime.LAME.evaluateEquality(stop, func.getVariable(stopid))) {
							break;
						}

						if (node.middle != null) {
							func.traverse(node.middle);
						}
					}

					func.removeProperty(id1);
					if (id2 != null) {
						func.removeProperty(id2);
					}
				}
				break;
			}
			case STRUCTURE: {
				String inherits = "";
				if (node.middle != null) {
					inherits = node.middle.id;
				}

				// Declares a structure local to func's scope.
				AbstractStructure s = new AbstractStructure(runtime, node.id, (IAST) node.value, node.scope, inherits);
				s.access = node.scope;
				func.abstractStructureMap.put(node.id, s);

				return null;
			}
			case MEMBER:
				// Evaluated only for its side effects.
				runtime.accessorEvaluate(node);
				return null;
			case VALUE_MEMBER: {
				IAST thiscall = (IAST) node.value;
				// Rewrites the node in the tree itself so this and later runs read the stored
				// object by reference rather than through VARIABLE's copy, keeping changes on the
				// real object.
				if (node.left.type == VARIABLE) {
					node.left.type = REFERENCE;
				}
				ZPEType v = runtime.evaluateExpression(node.left, runtime.getCurrentFunction());
				if (v instanceof ZPEObject) {
					((ZPEObject) v).setRuntime(runtime);
					((ZPEObject) v).getInnerValue(thiscall, func);
				} else if (v instanceof ZPERecord && thiscall.type != CALL) {
					ZPERecord record = (ZPERecord) v;
					IAST valObj = (IAST) ((IAST) node.value).value;
					ZPEType val = runtime.evaluateExpression((IAST) valObj.value, runtime.getCurrentFunction());
					record.setField(((IAST) node.value).middle.id, val);
				} else if (v instanceof ZPEMemberType) {
					ZPEMemberType member = (ZPEMemberType) v;
					ZPEType[] arguments = runtime.generateArguments((IAST) thiscall.value);
					member.runNative(thiscall, arguments);
				}
				return null;
			}
			case VARIABLE_CALL: {
				// Statement form of a variable call; the result is discarded and ZPEFunctions are
				// invoked through runFunction.
				String id = node.left.id;
				ZPEType v = func.getVariable(id);
				if (v instanceof FunctionReference) {
					FunctionReference f = (FunctionReference) v;
					f.execute((IAST) node.value);
					break;
				} else if (!(v instanceof ZPEFunction)) {
					throw new ZPERuntimeException("Variable not of type FUNCTION in LAMBDA_CALL");
				}

				ZPEFunction f = (ZPEFunction) v;
				IAST params = (IAST) node.value;
				ZPEType[] arguments = runtime.generateArguments(params);
				runtime.runFunction(f, arguments);
				break;
			}
			case IMPORT: {
				String objID = null;
				if (node.value != null) {
					objID = node.value.toString();
				}
				// The statement yields whether the library was found and loaded.
				return new ZPEBoolean(runtime.importLib(node.id, objID));
			}
			case ALIAS:
				// Registers the alias in the shared built-in command table, so it is visible to
				// every environment.
				ZPEInstance.BUILT_IN_COMMANDS.addUserDefinedAlias(node.id, node.value.toString());
				break;
			case BREAK:

				// Enclosing loops see this flag through func.mustBreak() and stop.
				func.breakBubbles = 1;
				return null;
			case NEGATE: {

				ZPEType value = runtime.evaluateFunction(node);

				if (value instanceof ZPENumber) {
					((ZPENumber) value).negate();
				} else if (value instanceof ZPEBoolean) {
					((ZPEBoolean) value).invert();
				}

				break;
			}
			case DESTRUCTURE: {
				ZPEType value = runtime.evaluateExpression((IAST) node.value, func);
				if (!(value instanceof Iterable)) {
					throw new ZPERuntimeException("Not type iterable");
				}

				IAST cur = node.left;
				// Counts the target names; the value is copied into a list. Fewer items than
				// targets raises an error and extras are ignored, so [1, 2, 3] into a, b gives a =
				// 1 and b = 2. For a map each target gets a one-entry map {key: value}.
				int tupleSize = 1;
				while (cur.next != null) {
					tupleSize++;
					cur = cur.next;
				}
				cur = node.left;

				int i = 0;
				ArrayList<ZPEType> items = new ArrayList<>();
				for (ZPEType o : (Iterable<ZPEType>) value) {
					items.add(o);
				}

				if (items.size() < tupleSize) {
					throw new ZPERuntimeException("Not enough elements in deconstructor assignment");
				}

				while (cur != null) {
					ZPEType o = items.get(i++);
					if (value instanceof ZPEMap) {
						ZPEMap tmp = new ZPEMap();
						tmp.put(o, ((ZPEMap) value).get(o));
						func.setProperty(cur.id, tmp);
					} else {
						func.setProperty(cur.id, o);
					}
					cur = cur.next;
				}
				break;
			}
			case ASSERT: {
				// The expression must equal boolean true under LAME's equality. The left and
				// middle values of the node are passed to AssertionHalt.
				ZPEType v1 = runtime.LAME.evaluateExpressions((IAST) node.value);
				boolean out = runtime.LAME.evaluateEquality(v1, new ZPEBoolean(true));
				if (!out) {
					throw new AssertionHalt(node.left.value.toString(), node.middle.value.toString());
				}
				break;
			}
			case MULTIPLY_ASSIGN: {
				String i = node.id;
				ZPEType v = func.getVariable(i);
				IAST val = (IAST) node.value;
				ZPEType factor = runtime.evaluateExpression(val, func);

				// Unlike the expression form, this form replaces the variable with a new ZPENumber
				// and first checks that the factor is a number.
				if (!(factor instanceof ZPENumber)) {
					throw new IncorrectDataTypeException("ZPENumber", "MULTI_ASSIGN");
				}

				v = new ZPENumber(((ZPENumber) v).doubleValue() * ((ZPENumber) factor).doubleValue());

				func.setProperty(i, v);
				return null;
			}
			case DIVIDE_ASSIGN: {
				String i = node.id;
				ZPEType value = func.getVariable(i);

				ZPENumber tmp = (ZPENumber) runtime.evaluateExpression((IAST) node.value, func);
				// A new number replaces the stored one; division by zero follows double rules and
				// gives Infinity or NaN.
				value = new ZPENumber(((ZPENumber) value).doubleValue() / tmp.doubleValue());

				func.setProperty(i, value);

				return null;
			}
			case POWER_ASSIGN: {
				String i = node.id;
				ZPEType value = func.getVariable(i);

				ZPENumber tmp = (ZPENumber) runtime.evaluateExpression((IAST) node.value, func);
				value = new ZPENumber(Math.pow(((ZPENumber) value).doubleValue(), tmp.doubleValue()));

				func.setProperty(i, value);

				return null;
			}
			case RECORD: {
				// Declares a record local to func's scope.
				AbstractRecord s = new AbstractRecord(node.id, (IAST) node.value, node.scope);
				func.abstractRecordMap.put(node.id, s);
				return null;
			}
			case STATIC_CALL: {
				// The structure is looked up from the current function and its static function
				// runs with evaluated arguments. Unlike most statements it returns the function's
				// result; a missing static function raises ZPERuntimeException.
				AbstractStructure s = runtime.getCurrentFunction().getAbstractStructure(node.id);

				if (s.hasStaticFunction(node.left.id)) {
					ZPEFunction f = s.getStaticFunction(node.left.id);
					ZPEType[] parameters = runtime.generateArguments((IAST) node.left.value);
					return runtime.runFunction(f, parameters);
				} else {
					throw new ZPERuntimeException("No static function " + node.id + "::" + node.left.id + " defined ");
				}
			}
			case GLOBAL:
				// Puts the same ZPEVariable object into the global map, so the local and global
				// names share one value holder. An undefined name dumps the stack and prints an
				// error.
				if (func.variableMap.containsKey(node.id)) {

					runtime.globalFunction.variableMap.put(node.id, func.variableMap.get(node.id));
				} else {
					Thread.dumpStack();
					ZPECore.printError(node.id + " not previously defined");
				}

				return null;
			default:
				break;
		}
		return new ZPEBoolean(false);
	}

	/**
	 * This method will safely extract the ID from a (maybe) multi-assign node.
	 * This method is used so you have a base ID that can be worked with separately
	 * from the context of some types of multi-assign.
	 *
	 * @param node The node; either an expression, ID or similar.
	 * @return The ID to be used.
	 */
	private static String extractVariableId(IAST node) {
		if (node.type == ASSIGN && node.middle != null) {
			return node.middle.id;
		}
		return node.id;
	}
}
