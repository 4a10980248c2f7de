/*
 * Defines one byte space shared by lexer symbols, compiler node types and type tags, plus a table
 * that turns each code into a readable name. The table is filled once when the class loads and is
 * read through symbolToString. The constants and the table are written out separately, so a
 * renumbered constant also needs its table entry changed.
 */
package solnotra.zpe.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The byte codes of YASS. Token bytes, node types and type tags share one table of names: a
 * keyword that makes a node has the node's byte (if is 21), and the type keywords are the type
 * tags (string is 119).
 */
public class YASSByteCodes {

	/**
	 * END is the symbol that the compiler stops on at the end of the code. NO_ARGUMENTS is the
	 * node it builds for an empty argument list.
	 */
	public static final byte LABEL = -19, MODULE = -17, TYPEOF = -15, BREAKPOINT = -14, TYPED_PARAMETER = -13,
			CAST = -11, EXPRESSION = -9, VARARGS = -7, NULL = -4, BLOCK = -3, END = -2, NO_ARGUMENTS = -1,
			IDENTIFIER = -5;
	public static final byte CALL = 3, VARIABLE = 4, INTEGER = 5, REAL = 6, BOOLEAN = 7, STRING = 8, OBJECT = 9,
			LIST = 10, MAP = 11, FUNCTION = 12, IS_EMPTY = 13, IS_SET = 14, UNSET = 15, ASSIGN = 16;
	/**
	 * A keyword and the node it makes share one byte, so the compiler builds nodes straight from
	 * the current symbol, as with node(s) for while and until.
	 */
	public static final byte LEFT_PAREN = 17, RIGHT_PAREN = 18, LEFT_BRACE = 19, RIGHT_BRACE = 20, IF = 21,
			LEFT_BRACKET = 22, ELSE_IF = 23, SWITCH = 24, RIGHT_BRACKET = 25, COMMA = 26, SEMICOLON = 27, DOT = 28,
			COLON = 29, WHILE = 30, UNTIL = 31, FOR = 32, FOR_TO = 33;
	/**
	 * The compiler's wrap and constant checks treat PLUS through GREATER (34 to 43) as one range
	 * and name LESS_EQUAL, GREATER_EQUAL, AND and OR separately.
	 */
	public static final byte PLUS = 34, MINUS = 35, MULTIPLY = 36, DIVIDE = 37, MODULO = 38, POWER = 39, EQUAL = 40,
			NOT_EQUAL = 41, LESS = 42, GREATER = 43, LESS_EQUAL = 50, GREATER_EQUAL = 51, AND = 53, OR = 54;
	/**
	 * These codes sit between GREATER and LESS_EQUAL, which is why the operator range checks stop
	 * at GREATER.
	 */
	public static final byte INCREMENT = 44, PRE_INCREMENT = 45, DECREMENT = 46, PRE_DECREMENT = 47,
			ADD_ASSIGN = 48, SUBTRACT_ASSIGN = 49, MULTIPLY_ASSIGN = 102, DIVIDE_ASSIGN = 103, POWER_ASSIGN = 104;
	public static final byte DO = 52, EQUALS_SIGN = 55, ARROW = 56, RECORD_ARROW = 57, TILDE = 58, DOUBLE_COLON = 59,
			AMPERSAND = 60, FOR_EACH = 61, TYPE = 62, NOT = 63, STRUCTURE = 64, NEW = 65, MEMBER = 66,
			VALUE_MEMBER = 67, STORE = 68, DOT_DOT = 69, THIS = 70, VARIABLE_CALL = 71, DOCUMENTATION = 72,
			ELLIPSIS = 73, RANGE = 74, TRY = 75, CATCH = 76, ELSE = 77, RETURN = 78, IN = 79, TO = 80, CASE = 81,
			IMPORT = 82, ALIAS = 83, DEFAULT = 84, BREAK = 85, NEGATE = 86, REFERENCE = 87, INDEX = 88,
			DESTRUCTURE = 89, TUPLE = 90, UNARY_NEGATE = 91, INHERITS = 92, ASSERT = 93, STATIC = 94, SIZE = 95,
			AS = 96, EACH = 97, INTERPOLATION = 99, MATCH = 101, PRIVATE = 106, PUBLIC = 107, RECORD = 110,
			RECORD_FIELD = 111, STATIC_FUNCTION = 112, STATIC_CALL = 113, GLOBAL = 114, RANGE_LIST = 115;
	/**
	 * The compiler's isType accepts MIXED_TYPE through MAP_TYPE as one range.
	 */
	public static final byte MIXED_TYPE = 118, STRING_TYPE = 119, NUMBER_TYPE = 120, BOOLEAN_TYPE = 121,
			LIST_TYPE = 122, MAP_TYPE = 123, FUNCTION_TYPE = 124, OBJECT_TYPE = 125;

	/**
	 * Keys are ints, so a lookup must widen the byte first.
	 */
	static final Map<Integer, String> NAMES = new LinkedHashMap<>();

	static {
		// Each entry is a code, a space, then a name, and names may contain spaces.
		String[] names = {
				"-19 label", "-17 module", "-15 typeof", "-14 breakpoint", "-13 typed parameter", "-11 cast",
				"-9 expression", "-7 varargs", "-5 identifier", "-4 null", "-3 block", "-2 end", "-1 no arguments",
				"3 call", "4 variable", "5 integer", "6 real", "7 boolean", "8 string", "9 object", "10 list",
				"11 map", "12 function", "13 is_empty", "14 is_set", "15 unset", "16 assign", "17 (", "18 )",
				"19 {", "20 }", "21 if", "22 [", "23 else if", "24 switch", "25 ]", "26 ,", "27 ;", "28 .", "29 :",
				"30 while", "31 until", "32 for", "33 for to", "34 +", "35 -", "36 *", "37 /", "38 %", "39 ^",
				"40 ==", "41 !=", "42 <", "43 >", "44 ++", "45 pre ++", "46 --", "47 pre --", "48 +=", "49 -=",
				"50 <=", "51 >=", "52 do", "53 &&", "54 ||", "55 =", "56 =>", "57 ->", "58 ~", "59 ::", "60 &",
				"61 for each", "62 type", "63 !", "64 structure", "65 new", "66 member", "67 value member", "68 <-",
				"69 ..", "70 this", "71 variable call", "72 documentation", "73 ...", "74 range", "75 try",
				"76 catch", "77 else", "78 return", "79 in", "80 to", "81 case", "82 import", "83 alias",
				"84 default", "85 break", "86 negate", "87 reference", "88 index", "89 destructure", "90 tuple",
				"91 unary negate", "92 inherits", "93 assert", "94 static", "95 sizeof", "96 as", "97 each",
				"99 interpolation", "101 match", "102 *=", "103 /=", "104 ^=", "106 private", "107 public",
				"110 record", "111 record field", "112 static function", "113 static call", "114 global",
				"115 range list", "118 mixed", "119 string", "120 number", "121 boolean", "122 list", "123 map",
				"124 function", "125 object"};
		for (String n : names) {
			// Only the first space splits the entry. For "-19 label" the space is at index 3, so
			// parseInt reads -19 and the name is "label".
			int space = n.indexOf(' ');
			NAMES.put(Integer.parseInt(n.substring(0, space)), n.substring(space + 1));
		}
	}

	/**
	 * @return the name of a byte code, or "unknown"
	 */
	public String symbolToString(byte symbol) {
		// The cast boxes the key as an Integer, because a boxed Byte never equals an Integer key
		// and would always fall back to "unknown".
		return NAMES.getOrDefault((int) symbol, "unknown");
	}
}
