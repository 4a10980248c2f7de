/*
 * Compiles a YASS program and turns its chain of top-level statements into a numbered explanation,
 * either as plain lines or as an HTML ordered list. unfold follows the next links from root.next.
 * describe picks one sentence for each node type, reading id, value, left and middle as that type
 * lays them out. Small helpers count chains, name byte codes and phrase values. Nested statements
 * are only counted, never described, and no state is kept between calls.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.CompileException;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * Explains a program for -u: one entry for each top-level statement of the compiled tree, naming
 * its node type (YASSByteCodes name and id) and saying what it does, in words or as an HTML list.
 */
final class YASSUnfolder {

	private YASSUnfolder() {
	}

	/**
	 * A CompileException from the compiler propagates to the caller, so nothing is explained for
	 * code that does not compile.
	 */
	static String unfold(String code, boolean asHtml) throws CompileException {
		IAST root = new YASSCompiler().compile(code);
		StringBuilder out = new StringBuilder(asHtml ? "<ol>\n" : "");
		int i = 1;
		// The root is a head node and the statements start at root.next. The counter i numbers the
		// entries and also serves as the emptiness test below.
		for (IAST n = root.next; n != null; n = n.next, i++) {
			String kind = name(n.type) + " (" + n.type + ")";
			if (asHtml) {
				out.append("<li><b>").append(html(kind)).append("</b>: ").append(html(describe(n))).append("</li>\n");
			} else {
				out.append(i).append(". ").append(kind).append(": ").append(describe(n)).append(System.lineSeparator());
			}
		}
		// If i is still 1, the loop ran zero times.
		if (i == 1) {
			out.append(asHtml ? "<li>The program is empty.</li>\n" : "The program is empty.");
		}
		// trim drops the line separator left after the last plain-text entry.
		return asHtml ? out.append("</ol>").toString() : out.toString().trim();
	}

	private static String describe(IAST n) {
		switch (n.type) {
			case FUNCTION:
			case STATIC_FUNCTION:
				// Scope 1 reads as private, and a scope equal to the GLOBAL code reads as global;
				// any other scope adds no word. Line breaks in the documentation become spaces so
				// that each entry stays on one line.
				return "defines the " + (n.scope == 1 ? "private " : n.scope == GLOBAL ? "global " : "") + "function " + n.id
						+ "(" + parameters((IAST) n.value) + ") with a body of " + body(n.left)
						+ (n.middle != null && n.middle.type == DOCUMENTATION ? ", documented as \"" + n.middle.value.toString().replace('\n', ' ') + "\"" : "");
			case ASSIGN:
				// A null value means a declaration without a value. A target without an id is
				// named by its node type instead.
				return (n.value == null ? "declares" : "stores " + valueOf((IAST) n.value) + " in") + " the variable "
						+ (n.middle.id != null ? n.middle.id : "given by a " + name(n.middle.type) + " (" + n.middle.type + ")");
			case CALL:
				// A return is compiled as a call. With no value, or only a NO_ARGUMENTS node, it
				// reads as "returns nothing".
				return n.id.equals("return") ? "returns " + (n.value == null || ((IAST) n.value).type == NO_ARGUMENTS ? "nothing" : valueOf((IAST) n.value))
						: "calls the function " + n.id + " with " + arguments((IAST) n.value) + " argument(s)";
			case STRUCTURE:
				return "defines the structure " + n.id + (n.middle != null ? ", which inherits from " + n.middle.id : "") + ", with " + count(n.left) + " member(s)";
			case RECORD:
				return "defines the record " + n.id + " with " + count(n.left) + " field(s)";
			case MODULE:
				return "defines the module " + n.id + " with " + count((IAST) n.value) + " statement(s)";
			case IF:
				return "tests a condition and, when it holds, runs " + body(n.left) + "; " + count(n.middle) + " else clause(s) follow";
			case WHILE:
			case UNTIL:
			case DO:
				// DO uses the same wording as WHILE.
				return "repeats " + body(n.left) + (n.type == UNTIL ? " until a condition holds" : " while a condition holds");
			case FOR:
			case FOR_TO:
				return "counts with a loop variable and repeats " + body(n.left);
			case FOR_EACH:
				// For FOR_EACH the body is held in middle, not left.
				return "repeats " + body(n.middle) + " for each item of a collection";
			case SWITCH:
				return "chooses a block by the value of the variable " + n.id;
			case TRY:
				return "runs " + body(n.left) + " and, if they raise an error, a handler of " + body(n.middle);
			case IMPORT:
				return "imports the compiled library " + n.id + (n.value != null ? " as the object " + n.value : "");
			case ALIAS:
				return "makes " + n.id + " another name for the function " + n.value;
			case GLOBAL:
				return "makes the variable " + n.id + " global";
			case ASSERT:
				return "checks that " + n.left.value + " holds";
			case VALUE_MEMBER:
			case MEMBER:
				IAST member = (IAST) n.value;
				return "uses " + (member != null && member.id != null ? "the member " + member.id : "a member") + " of a value";
			case INCREMENT:
			case PRE_INCREMENT:
			case DECREMENT:
			case PRE_DECREMENT:
			case ADD_ASSIGN:
			case SUBTRACT_ASSIGN:
			case MULTIPLY_ASSIGN:
			case DIVIDE_ASSIGN:
			case POWER_ASSIGN:
				return "updates the number in the variable " + n.id + " with " + name(n.type);
			default:
				return "runs a statement of type " + name(n.type);
		}
	}

	private static String name(byte type) {
		return YASSByteCodes.NAMES.getOrDefault((int) type, "unknown");
	}

	private static String valueOf(IAST v) {
		IAST inner = v.type == EXPRESSION && v.value instanceof IAST ? (IAST) v.value : v;
		String kind = name(inner.type) + " (" + inner.type + ")";
		// An EXPRESSION wrapper is unwrapped to its inner node for the kind. Otherwise the article
		// is "an" only when the kind begins with a lowercase vowel, so "unknown (…)" gets "an".
		return "the value of " + (v.type == EXPRESSION ? "an expression with " : "aeiou".indexOf(kind.charAt(0)) >= 0 ? "an " : "a ") + kind;
	}

	private static String parameters(IAST p) {
		StringBuilder out = new StringBuilder();
		for (; p != null; p = p.next) {
			out.append(out.length() > 0 ? ", " : "").append(p.id);
		}
		return out.toString();
	}

	private static int arguments(IAST args) {
		// A lone NO_ARGUMENTS node with no value and no successor counts as 0, so f() gives 0
		// while a chain of two argument nodes gives 2.
		return args == null || args.type == NO_ARGUMENTS && args.value == null && args.next == null ? 0 : count(args);
	}

	/**
	 * @return the size of a body, whose statements follow a block head
	 */
	private static String body(IAST head) {
		// A BLOCK head is skipped, so a BLOCK followed by three nodes yields "3 statement(s)".
		return count(head != null && head.type == BLOCK ? head.next : head) + " statement(s)";
	}

	private static int count(IAST n) {
		int c = 0;
		for (; n != null; n = n.next) {
			c++;
		}
		return c;
	}

	private static String html(String s) {
		// The ampersand is replaced first so that the entities added afterwards are not escaped
		// again: "<" becomes "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
