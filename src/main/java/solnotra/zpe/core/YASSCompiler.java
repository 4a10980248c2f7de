package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * Compiles YASS source into the syntax tree that ZPERuntimeEnvironment runs. A recursive-descent
 * parser over the symbols of ZenithParsingEngine. Operator trees are only ever reached through an
 * expression (-9) node, which LAMEX2 evaluates.
 */
public class YASSCompiler {

	/**
	 * Variables supplied from outside, known to the compiler as already defined.
	 */
	Map<String, ZPEType> globalVars = new HashMap<>();

	/**
	 * The name and author stored in a compiled file.
	 */
	public static class CompileDetails {
		public String name = "";
		public String author = "";
	}

	/**
	 * A compiled file: its details and the program, encrypted when it has a passcode.
	 */
	public static class YASSCompiledExecutable implements Serializable {
		private static final long serialVersionUID = -5226453389183012387L;

		public String name;
		String author;
		String compilerVersion;
		long compiledTime;
		public String passcode;
		public Object program;
		public HashMap<String, byte[]> files;
		public boolean prevent_auto_includes;
		public boolean experimental;

		public String getAuthor() {
			return author;
		}

		public String getCompilerVersion() {
			return compilerVersion;
		}

		public long getCompiledTime() {
			return compiledTime;
		}
	}

	private ZenithParsingEngine lexer;
	private final Deque<Set<String>> scopes = new ArrayDeque<>();
	private final HashMap<String, IAST> labels = new HashMap<>();

	/**
	 * @return the root of the tree: a block node whose next is the program and whose left holds
	 * the labels
	 */
	public IAST compile(String code) throws CompileException {
		lexer = new ZenithParsingEngine(code, ZPEInstance.CASE_INSENSITIVE, new YASSByteCodes());
		if (lexer.getError() != null) {
			throw new CompileException("Syntax error: " + lexer.getError() + ".");
		}
		scopes.clear();
		scopes.push(new HashSet<>(globalVars == null ? Set.of() : globalVars.keySet()));
		lexer.getNextSymbol();
		IAST root = new IAST(BLOCK);
		root.next = statements(END);
		if (!labels.isEmpty()) {
			root.left = new IAST(BLOCK);
			root.left.value = labels;
		}
		return root;
	}

	public Pair compile(String code, String file, CompileDetails details, boolean executable) throws CompileException {
		return compile(code, file, details, executable, null, new String[0]);
	}

	/**
	 * Compiles the code into a .yex file: the functions, structures, records and constant
	 * top-level variables of the program, encrypted with the passcode when one is given, and
	 * the given files, which are written out again when the program runs.
	 *
	 * @param executable true when the program must have a main (or start) function
	 * @return a Pair whose name is the status: "0" compiled, "1" syntax error (the value is the
	 * message), "2" no functions
	 */
	public Pair compile(String code, String file, CompileDetails details, boolean executable, String passcode, String[] files) throws CompileException {
		IAST root;
		try {
			root = compile(code);
		} catch (CompileException e) {
			return new Pair("1", e.getMessage());
		}
		YASSCompiledProgram program = new YASSCompiledProgram();
		ZPERuntimeEnvironment rt = null;
		boolean hasMain = false;
		IAST n = root.next;
		while (n != null) {
			IAST next = n.next;
			n.next = null;
			if (ZPEInstance.OPTIMISE_COMPILES) {
				rt = rt == null ? new ZPERuntimeEnvironment() : rt;
				fold(n, rt);
			}
			if (n.type == FUNCTION) {
				IAST holder = node(BLOCK);
				holder.next = n;
				holder.scope = n.scope;
				program.functions.add(new Pair(n.id, holder));
				String id = ZPEInstance.CASE_INSENSITIVE ? n.id.toLowerCase() : n.id;
				hasMain |= id.equals("main") || id.equals("start");
			} else if (n.type == STRUCTURE) {
				program.structures.add(new Pair(n.id, new AbstractStructure(null, n.id, n.left, n.scope, n.middle == null ? "" : n.middle.id)));
			} else if (n.type == RECORD) {
				program.record_structures.add(new Pair(n.id, new AbstractRecord(n.id, n.left, n.scope)));
			} else if (n.type == ASSIGN && n.middle.type == VARIABLE && n.value != null && constant((IAST) n.value)) {
				rt = rt == null ? new ZPERuntimeEnvironment() : rt;
				ZPEType v = evaluate((IAST) n.value, rt);
				if (v != null) {
					program.variables.add(new Pair(n.middle.id, v));
				}
			}
			n = next;
		}
		if (program.functions.isEmpty()) {
			return new Pair("2", "There are no functions.");
		}
		if (executable && !hasMain) {
			throw new CompileException("The program has no main function to start it. Compile it with --library to use it as a library.");
		}
		YASSCompiledExecutable exe = new YASSCompiledExecutable();
		exe.name = details == null ? "" : details.name;
		exe.author = details == null ? "" : details.author;
		exe.compilerVersion = ZPECore.getVersionNumber();
		exe.compiledTime = System.currentTimeMillis();
		exe.experimental = ZPEInstance.EXPERIMENTAL;
		exe.program = program;
		try {
			if (passcode != null && !passcode.isEmpty()) {
				exe.passcode = org.mindrot.jbcrypt.BCrypt.hashpw(passcode, org.mindrot.jbcrypt.BCrypt.gensalt());
				exe.program = HelperFunctions.writeEncryptedObject(program, HelperFunctions.padString(passcode, passcode.length() > 16 ? 32 : 16));
			}
			if (files != null && files.length > 0) {
				exe.files = new HashMap<>();
				for (String f : files) {
					exe.files.put(f, java.nio.file.Files.readAllBytes(java.nio.file.Path.of(f)));
				}
			}
			new java.io.File(file).getAbsoluteFile().getParentFile().mkdirs();
			try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(file))) {
				out.writeObject(exe);
			}
		} catch (Exception e) {
			throw new CompileException("The compiled file " + file + " could not be written. " + e.getMessage());
		}
		return new Pair("0", file);
	}

	// ---------------------------------------------------------------- symbols

	private byte sym() {
		return lexer.getCurrentSymbol();
	}

	private String word() {
		return lexer.getCurrentWord();
	}

	private void advance() {
		lexer.getNextSymbol();
	}

	private boolean accept(byte s) {
		if (sym() == s) {
			advance();
			return true;
		}
		return false;
	}

	private CompileException error(String expected) {
		String found = sym() == END ? "the end of the code" : "'" + word() + "'";
		return new CompileException("Syntax error on line " + lexer.getLine() + ": expected " + expected + " but found " + found + ".");
	}

	private void expect(byte s, String what) throws CompileException {
		if (!accept(s)) {
			throw error(what);
		}
	}

	private String name() throws CompileException {
		if (sym() != IDENTIFIER) {
			throw error("a name");
		}
		String n = word();
		advance();
		return n;
	}

	private static boolean isOneOf(byte s, byte... symbols) {
		for (byte b : symbols) {
			if (b == s) {
				return true;
			}
		}
		return false;
	}

	private static boolean isType(byte s) {
		return s >= MIXED_TYPE && s <= MAP_TYPE || s == OBJECT || s == FUNCTION;
	}

	private static byte typeTag(byte s) {
		return s == OBJECT ? OBJECT_TYPE : s == FUNCTION ? FUNCTION_TYPE : s;
	}

	private static IAST node(byte type) {
		return new IAST(type);
	}

	private static IAST node(byte type, String id) {
		IAST n = new IAST(type);
		n.id = id;
		return n;
	}

	private void declare(String name) {
		scopes.peek().add(name);
	}

	private boolean isVariable(String name) {
		for (Set<String> s : scopes) {
			if (s.contains(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A chain of nodes linked through next, built one node at a time.
	 */
	private static final class Chain {
		IAST first;
		IAST last;

		void add(IAST n) {
			if (first == null) {
				first = n;
			} else {
				last.next = n;
			}
			last = n;
		}
	}

	// ---------------------------------------------------------------- statements

	/**
	 * @return the chain of statements up to one of the closing symbols (not consumed)
	 */
	private IAST statements(byte... closers) throws CompileException {
		Chain chain = new Chain();
		while (!isOneOf(sym(), closers)) {
			if (accept(SEMICOLON)) {
				continue;
			}
			if (sym() == END) {
				throw error("'}'");
			}
			chain.add(statement());
		}
		return chain.first;
	}

	/**
	 * @return a block: a head node that does nothing, followed by the statements in braces
	 */
	private IAST block() throws CompileException {
		expect(LEFT_BRACE, "'{'");
		IAST head = node(BLOCK);
		head.next = statements(RIGHT_BRACE);
		advance();
		return head;
	}

	private IAST condition() throws CompileException {
		expect(LEFT_PAREN, "'('");
		IAST c = expression();
		expect(RIGHT_PAREN, "')'");
		return c;
	}

	private IAST statement() throws CompileException {
		byte s = sym();
		switch (s) {
			case FUNCTION:
				if (lexer.peek(1) == IDENTIFIER) {
					return function((byte) 2, FUNCTION);
				}
				break;
			case PRIVATE:
			case PUBLIC:
				advance();
				if (sym() == FUNCTION || sym() == STATIC) {
					boolean isStatic = accept(STATIC);
					return function(s == PRIVATE ? (byte) 1 : (byte) 2, isStatic ? STATIC_FUNCTION : FUNCTION);
				}
				IAST a = statement();
				a.scope = s == PRIVATE ? (byte) 1 : (byte) 2;
				return a;
			case STATIC:
				advance();
				return function((byte) 2, STATIC_FUNCTION);
			case GLOBAL:
				advance();
				if (sym() == FUNCTION) {
					return function(GLOBAL, FUNCTION);
				}
				return node(GLOBAL, name());
			case STRUCTURE: {
				advance();
				IAST n = node(STRUCTURE, name());
				if (accept(INHERITS)) {
					n.middle = node(VARIABLE, name());
				}
				n.scope = 2;
				n.left = definitionBody();
				n.value = n.left;
				return n;
			}
			case RECORD: {
				advance();
				IAST n = node(RECORD, name());
				n.scope = 2;
				n.left = definitionBody();
				n.value = n.left;
				return n;
			}
			case MODULE: {
				advance();
				IAST n = node(MODULE, name());
				n.value = definitionBody();
				return n;
			}
			case IF: {
				advance();
				IAST n = node(IF);
				n.value = condition();
				n.left = block();
				Chain clauses = new Chain();
				while (accept(ELSE)) {
					IAST clause;
					if (accept(IF)) {
						clause = node(ELSE_IF);
						clause.value = condition();
					} else {
						clause = node(ELSE);
					}
					clause.left = block();
					clauses.add(clause);
					if (clause.type == ELSE) {
						break;
					}
				}
				n.middle = clauses.first;
				return n;
			}
			case WHILE:
			case UNTIL: {
				advance();
				IAST n = node(s);
				n.value = condition();
				n.left = block();
				return n;
			}
			case DO: {
				advance();
				IAST n = node(DO);
				n.left = block();
				expect(WHILE, "'while'");
				n.value = condition();
				return n;
			}
			case FOR:
				return forLoop();
			case SWITCH:
				return switchStatement();
			case TRY: {
				advance();
				IAST n = node(TRY);
				n.left = block();
				expect(CATCH, "'catch'");
				if (accept(LEFT_PAREN)) {
					n.value = name();
					declare((String) n.value);
					expect(RIGHT_PAREN, "')'");
				}
				n.middle = block();
				return n;
			}
			case BREAK:
				advance();
				return node(BREAK);
			case BREAKPOINT:
				advance();
				return node(BREAKPOINT);
			case LABEL: {
				advance();
				IAST n = node(LABEL, name());
				labels.put(n.id, n);
				return n;
			}
			case RETURN: {
				advance();
				IAST n = node(CALL, "return");
				n.value = sym() == RIGHT_BRACE || sym() == SEMICOLON || sym() == END || lexer.isAfterNewLine() ? node(NO_ARGUMENTS) : list(COMMA);
				return n;
			}
			case ASSERT: {
				advance();
				expect(LEFT_PAREN, "'('");
				IAST n = node(ASSERT);
				int start = lexer.getPosition();
				n.value = expression();
				n.left = node(STRING);
				n.left.value = String.join(" ", lexer.getWords().subList(start, lexer.getPosition()));
				n.middle = node(STRING);
				n.middle.value = "";
				if (accept(COMMA)) {
					if (sym() != STRING) {
						throw error("a message in quotes");
					}
					n.middle.value = word();
					advance();
				}
				expect(RIGHT_PAREN, "')'");
				return n;
			}
			case ALIAS: {
				advance();
				IAST n = node(ALIAS, name());
				expect(EQUALS_SIGN, "'='");
				n.value = name();
				return n;
			}
			case IMPORT: {
				advance();
				if (sym() != STRING) {
					throw error("the library file name in quotes");
				}
				IAST n = node(IMPORT, word());
				advance();
				if (accept(AS)) {
					n.value = name();
					declare((String) n.value);
				}
				return n;
			}
			case LEFT_BRACKET:
				return destructure();
			default:
				break;
		}
		if (isType(s) && lexer.peek(1) == IDENTIFIER) {
			advance();
			IAST n = node(ASSIGN);
			n.left = node(TYPE);
			n.left.value = typeTag(s);
			n.middle = node(VARIABLE, name());
			declare(n.middle.id);
			n.value = accept(EQUALS_SIGN) ? expression() : null;
			n.scope = 2;
			return n;
		}
		if ((s == INCREMENT || s == DECREMENT) && lexer.peek(1) == IDENTIFIER) {
			advance();
			return node(s == INCREMENT ? PRE_INCREMENT : PRE_DECREMENT, name());
		}
		if (s == IDENTIFIER && lexer.peek(1) == DOUBLE_COLON && lexer.peek(3) == LEFT_PAREN) {
			IAST n = node(STATIC_CALL, name());
			advance();
			n.left = node(CALL, name());
			n.left.value = arguments();
			return n;
		}
		return simpleStatement();
	}

	/**
	 * Assignments, updates and calls; any other expression is kept by assigning it to $_.
	 */
	private IAST simpleStatement() throws CompileException {
		IAST target = postfix(primary());
		byte s = sym();
		if (s == EQUALS_SIGN || s == STORE) {
			advance();
			if (target.type == RECORD_FIELD) {
				IAST n = node(VALUE_MEMBER);
				n.left = node(VARIABLE, target.id);
				n.value = node(ASSIGN);
				((IAST) n.value).middle = node(VARIABLE, target.left.id);
				((IAST) n.value).value = node(EXPRESSION);
				((IAST) ((IAST) n.value).value).value = expression();
				return n;
			}
			IAST n = node(ASSIGN);
			n.scope = 2;
			if (s == STORE) {
				if (target.type != VARIABLE) {
					throw error("a tuple name before '<-'");
				}
				IAST store = node(TUPLE, target.id);
				expect(LEFT_PAREN, "'('");
				store.middle = list(COMMA);
				expect(RIGHT_PAREN, "')'");
				n.value = store;
			} else {
				n.value = expression();
			}
			n.middle = assignable(target);
			if (target.type == VARIABLE) {
				declare(target.id);
			}
			return n;
		}
		if (isOneOf(target.type, INCREMENT, DECREMENT, ADD_ASSIGN, SUBTRACT_ASSIGN, MULTIPLY_ASSIGN, DIVIDE_ASSIGN, POWER_ASSIGN)) {
			return target;
		}
		if (target.type == CALL || target.type == VARIABLE_CALL || target.type == VALUE_MEMBER || target.type == MEMBER) {
			return target;
		}
		IAST n = node(ASSIGN);
		n.middle = node(VARIABLE, "$_");
		n.value = wrap(target);
		return n;
	}

	private IAST assignable(IAST target) throws CompileException {
		if (target.type == VARIABLE) {
			return target;
		}
		if (target.type == INDEX && target.left.type == VARIABLE) {
			target.id = target.left.id;
			return target;
		}
		if (target.type == VALUE_MEMBER && ((IAST) target.value).type == VARIABLE) {
			IAST m = node(MEMBER, ((IAST) target.value).id);
			m.middle = target.left;
			m.value = target.value;
			return m;
		}
		if (target.type == MEMBER && ((IAST) target.value).type == VARIABLE) {
			target.id = ((IAST) target.value).id;
			return target;
		}
		throw error("a variable, index or property to assign to");
	}

	private IAST destructure() throws CompileException {
		advance();
		IAST n = node(DESTRUCTURE);
		Chain targets = new Chain();
		do {
			targets.add(node(VARIABLE, name()));
			declare(targets.last.id);
		} while (accept(COMMA));
		n.left = targets.first;
		expect(RIGHT_BRACKET, "']'");
		expect(EQUALS_SIGN, "'='");
		n.value = expression();
		return n;
	}

	/**
	 * The body of a structure, record or module: its statements in braces, with no head node.
	 */
	private IAST definitionBody() throws CompileException {
		expect(LEFT_BRACE, "'{'");
		scopes.push(new HashSet<>());
		IAST body = statements(RIGHT_BRACE);
		scopes.pop();
		advance();
		return body;
	}

	private IAST function(byte scope, byte type) throws CompileException {
		String doc = lexer.getDocumentation();
		expect(FUNCTION, "'function'");
		IAST n = node(type, name());
		n.scope = scope;
		if (doc != null) {
			n.middle = node(DOCUMENTATION);
			n.middle.value = doc;
		}
		functionRest(n);
		return n;
	}

	/**
	 * Parameters, return types and body of a function; the body is its left.
	 */
	private void functionRest(IAST n) throws CompileException {
		scopes.push(new HashSet<>());
		expect(LEFT_PAREN, "'('");
		Chain parameters = new Chain();
		while (sym() != RIGHT_PAREN) {
			IAST p;
			if (accept(ELLIPSIS)) {
				p = node(VARARGS, name());
			} else if (isType(sym())) {
				byte tag = typeTag(sym());
				advance();
				p = node(TYPED_PARAMETER, name());
				p.left = node(VARIABLE, p.id);
				p.middle = node(tag);
			} else {
				String id = name();
				if (accept(EQUALS_SIGN)) {
					p = node(ASSIGN, id);
					p.middle = node(VARIABLE, id);
					p.value = expression();
				} else {
					p = node(VARIABLE, id);
				}
			}
			declare(p.id);
			parameters.add(p);
			if (!accept(COMMA)) {
				break;
			}
		}
		n.value = parameters.first;
		expect(RIGHT_PAREN, "')'");
		if (accept(COLON)) {
			if (!isType(sym())) {
				throw error("a return type");
			}
			n.returnTypes = new byte[]{typeTag(sym())};
			advance();
		}
		n.left = block();
		scopes.pop();
	}

	private IAST forLoop() throws CompileException {
		advance();
		if (accept(EACH)) {
			IAST n = node(FOR_EACH);
			expect(LEFT_PAREN, "'('");
			IAST assign = node(FOR_EACH);
			String first = name();
			declare(first);
			if (accept(COMMA)) {
				String second = name();
				declare(second);
				assign.middle = node(MAP);
				assign.middle.left = node(STRING);
				assign.middle.left.value = first;
				assign.middle.middle = node(STRING);
				assign.middle.middle.value = second;
				first = second;
			} else {
				assign.middle = node(STRING);
				assign.middle.value = first;
			}
			expect(IN, "'in'");
			assign.left = expression();
			n.left = assign;
			if (accept(UNTIL)) {
				IAST stop = node(EXPRESSION, first);
				stop.value = expression();
				n.value = stop;
			}
			expect(RIGHT_PAREN, "')'");
			n.middle = block();
			return n;
		}
		expect(LEFT_PAREN, "'('");
		IAST init = simpleStatement();
		String loopVariable = init.type == ASSIGN ? init.middle.id : init.id;
		IAST n;
		IAST header = node(FOR);
		header.left = init;
		if (accept(TO)) {
			n = node(FOR_TO);
			n.value = node(EXPRESSION);
			((IAST) n.value).value = expression();
		} else {
			n = node(FOR);
			expect(SEMICOLON, "';'");
			n.value = expression();
			expect(SEMICOLON, "';'");
			IAST step = node(EXPRESSION);
			if (sym() == INTEGER || sym() == REAL) {
				step.value = primary();
			} else {
				step.value = simpleStatement();
			}
			header.value = step;
		}
		expect(RIGHT_PAREN, "')'");
		declare(loopVariable);
		n.middle = header;
		n.left = block();
		return n;
	}

	private IAST switchStatement() throws CompileException {
		advance();
		IAST n = node(SWITCH);
		expect(LEFT_PAREN, "'('");
		n.id = name();
		expect(RIGHT_PAREN, "')'");
		expect(LEFT_BRACE, "'{'");
		HashMap<Object, IAST> cases = new HashMap<>();
		while (!accept(RIGHT_BRACE)) {
			boolean isDefault = accept(DEFAULT);
			String key = null;
			if (!isDefault) {
				expect(CASE, "'case' or 'default'");
				boolean negative = accept(MINUS);
				if (sym() != INTEGER && sym() != REAL && sym() != STRING && sym() != BOOLEAN) {
					throw error("a number, string or boolean after 'case'");
				}
				key = HelperFunctions.removeExcessDecimalPoints((negative ? "-" : "") + word());
				if (sym() == INTEGER || sym() == REAL) {
					key = new solnotra.zpe.types.ZPENumber(HelperFunctions.stringToDouble((negative ? "-" : "") + word())).toString();
				}
				advance();
			}
			expect(COLON, "':'");
			IAST head = node(BLOCK);
			head.next = statements(CASE, DEFAULT, RIGHT_BRACE);
			if (isDefault) {
				n.middle = head;
			} else {
				cases.put(key, head);
			}
		}
		n.value = cases;
		return n;
	}

	// ---------------------------------------------------------------- expressions

	/**
	 * @return the node wrapped in an expression node when it is an operator tree
	 */
	private static IAST wrap(IAST n) {
		if (n != null && (n.type >= PLUS && n.type <= GREATER || n.type == LESS_EQUAL || n.type == GREATER_EQUAL || n.type == AND || n.type == OR)) {
			IAST w = node(EXPRESSION);
			w.value = n;
			return w;
		}
		return n;
	}

	IAST expression() throws CompileException {
		return wrap(binary(0));
	}

	private static final byte[][] LEVELS = {{OR}, {AND}, {EQUAL, NOT_EQUAL}, {LESS, GREATER, LESS_EQUAL, GREATER_EQUAL},
			{PLUS, MINUS}, {MULTIPLY, DIVIDE, MODULO}};

	private IAST binary(int level) throws CompileException {
		if (level == LEVELS.length) {
			return power();
		}
		IAST left = binary(level + 1);
		while (true) {
			byte s = sym();
			if (!isOneOf(s, LEVELS[level])) {
				return left;
			}
			advance();
			IAST n = node(s);
			n.left = left;
			n.middle = binary(level + 1);
			left = n;
		}
	}

	private IAST power() throws CompileException {
		IAST base = unary();
		if (accept(POWER)) {
			IAST n = node(POWER);
			n.left = base;
			n.middle = power();
			return n;
		}
		return base;
	}

	private IAST unary() throws CompileException {
		if ((sym() == INCREMENT || sym() == DECREMENT) && lexer.peek(1) == IDENTIFIER) {
			byte s = sym();
			advance();
			return node(s == INCREMENT ? PRE_INCREMENT : PRE_DECREMENT, name());
		}
		if (sym() == MINUS || sym() == NOT) {
			byte s = sym();
			advance();
			IAST operand = unary();
			if (s == MINUS && (operand.type == VARIABLE || operand.type == INTEGER || operand.type == REAL)
					|| s == NOT && operand.type == BOOLEAN) {
				IAST n = node(UNARY_NEGATE);
				n.value = operand;
				return n;
			}
			IAST n = node(NEGATE);
			n.value = wrap(operand);
			return n;
		}
		return postfix(primary());
	}

	private IAST postfix(IAST n) throws CompileException {
		while (true) {
			if (sym() == LEFT_BRACKET && !lexer.isAfterNewLine()) {
				advance();
				IAST index = node(INDEX);
				index.left = n;
				IAST first = expression();
				if (accept(COLON)) {
					IAST range = node(RANGE);
					range.left = first;
					range.middle = expression();
					index.value = range;
				} else {
					index.value = first;
				}
				expect(RIGHT_BRACKET, "']'");
				n = index;
			} else if (accept(DOT)) {
				if (sym() != IDENTIFIER && !Character.isLetter(word().charAt(0))) {
					throw error("a member name");
				}
				IAST member = node(VARIABLE, word());
				advance();
				if (sym() == LEFT_PAREN && !lexer.isAfterNewLine()) {
					member.type = CALL;
					member.value = arguments();
				}
				IAST m = node(n.type == THIS ? MEMBER : VALUE_MEMBER);
				if (m.type == MEMBER) {
					m.middle = n;
				} else {
					m.left = n;
				}
				m.value = member;
				n = m;
			} else if (n.type == VARIABLE && (sym() == INCREMENT || sym() == DECREMENT) && !lexer.isAfterNewLine()) {
				IAST update = node(sym(), n.id);
				advance();
				return update;
			} else if (n.type == VARIABLE && isOneOf(sym(), ADD_ASSIGN, SUBTRACT_ASSIGN, MULTIPLY_ASSIGN, DIVIDE_ASSIGN, POWER_ASSIGN)) {
				IAST update = node(sym(), n.id);
				advance();
				update.value = expression();
				return update;
			} else if (sym() == RECORD_ARROW && n.type == VARIABLE) {
				advance();
				IAST field = node(RECORD_FIELD, n.id);
				field.left = node(VARIABLE, name());
				n = field;
			} else {
				return n;
			}
		}
	}

	/**
	 * @return the arguments in parentheses as a chain, or a single no-arguments node
	 */
	private IAST arguments() throws CompileException {
		expect(LEFT_PAREN, "'('");
		if (accept(RIGHT_PAREN)) {
			return node(NO_ARGUMENTS);
		}
		IAST args = list(COMMA);
		expect(RIGHT_PAREN, "')'");
		return args;
	}

	/**
	 * @return a chain of expressions separated by the separator
	 */
	private IAST list(byte separator) throws CompileException {
		return list(expression(), separator);
	}

	/**
	 * @return the chain that starts with first and goes on with expressions after separators
	 */
	private IAST list(IAST first, byte separator) throws CompileException {
		Chain chain = new Chain();
		chain.add(first);
		while (accept(separator)) {
			chain.add(expression());
		}
		return chain.first;
	}

	private IAST literal(byte type, Object value) {
		IAST n = node(type);
		n.value = value;
		advance();
		return n;
	}

	private IAST primary() throws CompileException {
		byte s = sym();
		String w = word();
		switch (s) {
			case INTEGER:
				return literal(INTEGER, Long.parseLong(w));
			case REAL:
				return literal(REAL, Double.parseDouble(w));
			case STRING:
				return literal(STRING, w);
			case BOOLEAN:
				return literal(BOOLEAN, Boolean.parseBoolean(w));
			case NULL:
				return literal(NULL, null);
			case INTERPOLATION:
				advance();
				return interpolation(w);
			case THIS:
				advance();
				return node(THIS);
			case IDENTIFIER: {
				advance();
				String id = w;
				if (sym() == TILDE) {
					advance();
					id = id + "~" + name();
				}
				if (sym() == LEFT_PAREN && !lexer.isAfterNewLine()) {
					if (isVariable(id)) {
						IAST n = node(VARIABLE_CALL);
						n.left = node(VARIABLE, id);
						n.value = arguments();
						return n;
					}
					IAST n = node(CALL, id);
					n.value = arguments();
					return n;
				}
				return node(VARIABLE, id);
			}
			case LEFT_PAREN: {
				advance();
				if (isType(sym()) && lexer.peek(1) == RIGHT_PAREN) {
					IAST n = node(CAST);
					n.middle = node(typeTag(sym()));
					advance();
					advance();
					n.left = wrap(unary());
					return n;
				}
				IAST inner = expression();
				expect(RIGHT_PAREN, "')'");
				return inner;
			}
			case LEFT_BRACKET:
				return listLiteral();
			case LEFT_BRACE: {
				advance();
				IAST n = node(MAP);
				Chain entries = new Chain();
				while (sym() != RIGHT_BRACE) {
					entries.add(expression());
					expect(COLON, "':'");
					entries.add(expression());
					if (!accept(COMMA)) {
						break;
					}
				}
				n.value = entries.first;
				expect(RIGHT_BRACE, "'}'");
				return n;
			}
			case OBJECT: {
				advance();
				IAST n = node(OBJECT);
				expect(LEFT_BRACE, "'{'");
				Chain properties = new Chain();
				while (sym() != RIGHT_BRACE) {
					properties.add(node(ASSIGN, name()));
					expect(EQUALS_SIGN, "'='");
					properties.last.value = expression();
					if (!accept(COMMA) && !accept(SEMICOLON)) {
						break;
					}
				}
				n.value = properties.first;
				expect(RIGHT_BRACE, "'}'");
				return n;
			}
			case FUNCTION: {
				advance();
				IAST n = node(FUNCTION);
				functionRest(n);
				if (sym() == LEFT_PAREN && !lexer.isAfterNewLine()) {
					n.middle = arguments();
				}
				return n;
			}
			case AMPERSAND:
				advance();
				return node(FUNCTION_TYPE, name());
			case NEW: {
				advance();
				String id = name();
				if (accept(DOUBLE_COLON)) {
					id = id + "::" + name();
				}
				IAST n = node(NEW, id);
				if (sym() == LEFT_PAREN) {
					n.value = arguments();
				}
				return n;
			}
			case TYPEOF: {
				advance();
				IAST n = node(TYPEOF);
				n.value = wrap(unary());
				return n;
			}
			case IS_EMPTY:
			case SIZE: {
				advance();
				IAST n = node(s);
				n.left = arguments();
				return n;
			}
			case IS_SET:
			case UNSET: {
				advance();
				IAST n = node(s);
				expect(LEFT_PAREN, "'('");
				n.left = assignable(postfix(primary()));
				expect(RIGHT_PAREN, "')'");
				return n;
			}
			case MATCH:
				return match();
			case TUPLE: {
				advance();
				IAST n = node(TUPLE, "tuple");
				expect(LEFT_PAREN, "'('");
				Chain types = new Chain();
				do {
					if (!isType(sym())) {
						throw error("a type");
					}
					types.add(node(typeTag(sym())));
					advance();
				} while (accept(COMMA));
				n.left = types.first;
				expect(RIGHT_PAREN, "')'");
				return n;
			}
			default:
				throw error("a value");
		}
	}

	private IAST listLiteral() throws CompileException {
		advance();
		IAST n = node(LIST);
		if (accept(RIGHT_BRACKET)) {
			return n;
		}
		IAST first = expression();
		if (accept(DOT_DOT)) {
			n.type = RANGE_LIST;
			n.left = node(RANGE);
			n.left.left = first;
			n.left.middle = expression();
			if (accept(ARROW)) {
				n.middle = expression();
				if (n.middle.type == VARIABLE && !isVariable(n.middle.id)) {
					n.middle.type = FUNCTION_TYPE; // a name that is no variable names a function
				}
			}
		} else if (accept(SEMICOLON)) {
			n.value = first;
			n.left = expression();
		} else {
			n.value = list(first, COMMA);
		}
		expect(RIGHT_BRACKET, "']'");
		return n;
	}

	private IAST match() throws CompileException {
		advance();
		IAST n = node(MATCH);
		n.value = condition();
		expect(LEFT_BRACE, "'{'");
		Chain arms = new Chain();
		while (!accept(RIGHT_BRACE)) {
			if (accept(DEFAULT)) {
				expect(ARROW, "'=>'");
				n.middle = node(DEFAULT);
				n.middle.left = expression();
			} else {
				IAST arm = node(ARROW);
				arm.left = expression();
				expect(ARROW, "'=>'");
				arm.middle = expression();
				arms.add(arm);
			}
			accept(COMMA);
		}
		n.left = arms.first;
		return n;
	}

	/**
	 * Splits "text ${expression} text" into a chain of string parts and compiled expressions.
	 */
	private IAST interpolation(String text) throws CompileException {
		Chain parts = new Chain();
		int i = 0;
		while (i < text.length()) {
			int start = text.indexOf("${", i);
			IAST part;
			if (start == i) {
				int end = text.indexOf('}', start);
				if (end < 0) {
					throw new CompileException("Syntax error on line " + lexer.getLine() + ": unclosed ${ in a string.");
				}
				YASSCompiler inner = new YASSCompiler();
				inner.scopes.addAll(scopes);
				inner.lexer = new ZenithParsingEngine(text.substring(start + 2, end), ZPEInstance.CASE_INSENSITIVE, new YASSByteCodes());
				inner.lexer.getNextSymbol();
				part = inner.expression();
				if (inner.sym() != END) {
					throw inner.error("'}'");
				}
				i = end + 1;
			} else {
				int stop = start < 0 ? text.length() : start;
				part = node(STRING);
				part.value = text.substring(i, stop).replace('\u0000', '$');
				i = stop;
			}
			parts.add(part);
		}
		IAST n = node(INTERPOLATION);
		n.value = parts.first;
		return n;
	}

	// ---------------------------------------------------------------- compiled files

	/**
	 * @return whether the expression (with the nodes along its next) uses only literals and
	 * operators, so that its value is known when compiling
	 */
	private static boolean constant(IAST n) {
		for (; n != null; n = n.next) {
			byte t = n.type;
			boolean ok = t >= INTEGER && t <= STRING || t == LIST || t == MAP || t == NULL || t == EXPRESSION || t == NO_ARGUMENTS
					|| t == UNARY_NEGATE || t == NEGATE || t >= PLUS && t <= GREATER || t == LESS_EQUAL || t == GREATER_EQUAL || t == AND || t == OR;
			if (!ok || !constant(n.left) || !constant(n.middle) || n.value instanceof IAST && !constant((IAST) n.value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the value of a constant expression, or null when it cannot be worked out
	 */
	private static ZPEType evaluate(IAST n, ZPERuntimeEnvironment rt) {
		try {
			return rt.evaluateExpression(n, rt.globalFunction);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Optimises the tree under the node (not along its own next): each constant expression is
	 * replaced by its value.
	 */
	private static void fold(IAST n, ZPERuntimeEnvironment rt) {
		if (n.type == EXPRESSION && constant((IAST) n.value)) {
			ZPEType v = evaluate(n, rt);
			IAST literal = v instanceof solnotra.zpe.types.ZPENumber ? node(REAL) : v instanceof solnotra.zpe.types.ZPEBoolean ? node(BOOLEAN)
					: v instanceof solnotra.zpe.types.ZPEString ? node(STRING) : null;
			if (literal != null) {
				literal.value = literal.type == REAL ? (Object) ((solnotra.zpe.types.ZPENumber) v).doubleValue()
						: literal.type == BOOLEAN ? (Object) ZPEHelperFunctions.ToBoolean(v) : v.toString();
				n.value = literal;
				return;
			}
		}
		foldChain(n.left, rt);
		foldChain(n.middle, rt);
		if (n.value instanceof IAST) {
			foldChain((IAST) n.value, rt);
		} else if (n.value instanceof Map) {
			for (Object b : ((Map<?, ?>) n.value).values()) {
				foldChain((IAST) b, rt);
			}
		}
	}

	private static void foldChain(IAST n, ZPERuntimeEnvironment rt) {
		for (; n != null; n = n.next) {
			fold(n, rt);
		}
	}
}
