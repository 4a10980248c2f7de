package solnotra.zpe.parser.v5;

import solnotra.zpe.core.YASSByteCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The tokenizer of YASS. It reads the whole source into symbols (byte codes of YASSByteCodes),
 * each with its text and line, then hands them out one at a time. -2 is the end of input, and it
 * keeps being returned there.
 */
public class ZenithParsingEngine {

	/**
	 * The words that the tokenizer reserves, with their byte codes.
	 */
	public static final Map<String, Byte> KEYWORDS = new LinkedHashMap<>();

	static {
		Object[] words = {"function", FUNCTION, "return", RETURN, "if", IF, "else", ELSE, "while", WHILE, "until", UNTIL,
				"do", DO, "for", FOR, "each", EACH, "in", IN, "to", TO, "break", BREAK, "switch", SWITCH, "case", CASE,
				"default", DEFAULT, "match", MATCH, "try", TRY, "catch", CATCH, "assert", ASSERT, "structure", STRUCTURE,
				"record", RECORD, "new", NEW, "this", THIS, "inherits", INHERITS, "static", STATIC, "global", GLOBAL,
				"private", PRIVATE, "public", PUBLIC, "module", MODULE, "import", IMPORT, "as", AS, "alias", ALIAS,
				"label", LABEL, "breakpoint", BREAKPOINT, "typeof", TYPEOF, "is_empty", IS_EMPTY, "is_set", IS_SET,
				"unset", UNSET, "sizeof", SIZE, "tuple", TUPLE, "object", OBJECT, "null", NULL, "true", BOOLEAN,
				"false", BOOLEAN, "and", AND, "or", OR, "not", NOT, "string", STRING_TYPE, "number", NUMBER_TYPE,
				"boolean", BOOLEAN_TYPE, "list", LIST_TYPE, "map", MAP_TYPE, "mixed", MIXED_TYPE};
		for (int i = 0; i < words.length; i += 2) {
			KEYWORDS.put((String) words[i], (Byte) words[i + 1]);
		}
	}

	private static final String[] OPERATORS = {"...", "==", "!=", "<=", ">=", "=>", "->", "<-", "++", "--", "+=", "-=",
			"*=", "/=", "^=", "&&", "||", "::", "..", "(", ")", "{", "}", "[", "]", ",", ";", ".", ":", "+", "-", "*",
			"/", "%", "^", "<", ">", "=", "!", "~", "&"};
	private static final byte[] OPERATOR_BYTES = {ELLIPSIS, EQUAL, NOT_EQUAL, LESS_EQUAL, GREATER_EQUAL, ARROW,
			RECORD_ARROW, STORE, INCREMENT, DECREMENT, ADD_ASSIGN, SUBTRACT_ASSIGN, MULTIPLY_ASSIGN, DIVIDE_ASSIGN,
			POWER_ASSIGN, AND, OR, DOUBLE_COLON, DOT_DOT, LEFT_PAREN, RIGHT_PAREN, LEFT_BRACE, RIGHT_BRACE, LEFT_BRACKET,
			RIGHT_BRACKET, COMMA, SEMICOLON, DOT, COLON, PLUS, MINUS, MULTIPLY, DIVIDE, MODULO, POWER, LESS, GREATER,
			EQUALS_SIGN, NOT, TILDE, AMPERSAND};

	private final List<Byte> symbols = new ArrayList<>();
	private final List<String> words = new ArrayList<>();
	private final List<Integer> lines = new ArrayList<>();
	private final List<Boolean> newLineBefore = new ArrayList<>();
	private final List<String> documentation = new ArrayList<>();
	private int position = -1;
	private String error;

	public ZenithParsingEngine(String code, boolean caseInsensitive, YASSByteCodes byteCodes) {
		int i = 0;
		int line = 1;
		boolean newLine = true;
		String doc = null;
		while (i < code.length() && error == null) {
			char c = code.charAt(i);
			if (c == '\n') {
				line++;
				newLine = true;
				i++;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else if (code.startsWith("//", i)) {
				while (i < code.length() && code.charAt(i) != '\n') {
					i++;
				}
			} else if (code.startsWith("/*", i)) {
				int end = code.indexOf("*/", i + 2);
				if (end < 0) {
					error = "Unclosed comment on line " + line;
					break;
				}
				String comment = code.substring(i + 2, end);
				if (comment.startsWith("*")) {
					doc = comment.substring(1).replaceAll("(?m)^\\s*\\*+ ?", "").trim();
				}
				line += comment.chars().filter(ch -> ch == '\n').count();
				i = end + 2;
			} else {
				int start = i;
				byte symbol;
				String word;
				if (Character.isDigit(c)) {
					while (i < code.length() && Character.isDigit(code.charAt(i))) {
						i++;
					}
					symbol = INTEGER;
					if (i + 1 < code.length() && code.charAt(i) == '.' && Character.isDigit(code.charAt(i + 1))) {
						i++;
						while (i < code.length() && Character.isDigit(code.charAt(i))) {
							i++;
						}
						symbol = REAL;
					}
					word = code.substring(start, i);
				} else if (Character.isLetter(c) || c == '_' || c == '$') {
					while (i < code.length() && (Character.isLetterOrDigit(code.charAt(i)) || code.charAt(i) == '_' || code.charAt(i) == '$')) {
						i++;
					}
					word = code.substring(start, i);
					String key = caseInsensitive ? word.toLowerCase() : word;
					symbol = KEYWORDS.getOrDefault(key, IDENTIFIER);
					if (symbol != IDENTIFIER) {
						word = key;
					}
				} else if (c == '"' || c == '\'') {
					StringBuilder s = new StringBuilder();
					i++;
					while (i < code.length() && code.charAt(i) != c) {
						char ch = code.charAt(i);
						if (ch == '\\' && i + 1 < code.length()) {
							char e = code.charAt(++i);
							s.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == '$' ? '\u0000' : e);
						} else {
							if (ch == '\n') {
								line++;
							}
							s.append(ch);
						}
						i++;
					}
					if (i >= code.length()) {
						error = "Unclosed string on line " + line;
						break;
					}
					i++;
					word = s.toString();
					symbol = c == '"' && word.contains("${") ? INTERPOLATION : STRING;
					if (symbol == STRING) {
						word = word.replace('\u0000', '$');
					}
				} else {
					symbol = 0;
					word = null;
					for (int o = 0; o < OPERATORS.length; o++) {
						if (code.startsWith(OPERATORS[o], i)) {
							symbol = OPERATOR_BYTES[o];
							word = OPERATORS[o];
							i += word.length();
							break;
						}
					}
					if (word == null) {
						error = "Unknown character '" + c + "' on line " + line;
						break;
					}
				}
				symbols.add(symbol);
				words.add(word);
				lines.add(line);
				newLineBefore.add(newLine);
				documentation.add(symbol == FUNCTION || symbol == STATIC || symbol == PRIVATE || symbol == PUBLIC || symbol == GLOBAL ? doc : null);
				if (symbol != STATIC && symbol != PRIVATE && symbol != PUBLIC && symbol != GLOBAL) {
					doc = null;
				}
				newLine = false;
			}
		}
	}

	/**
	 * @return the fault the tokenizer found in the source, or null
	 */
	public String getError() {
		return error;
	}

	/**
	 * Moves to the next symbol and returns it.
	 */
	public byte getNextSymbol() {
		if (position < symbols.size()) {
			position++;
		}
		return getCurrentSymbol();
	}

	public byte getCurrentSymbol() {
		return peek(0);
	}

	/**
	 * @return the symbol offset places after the current one, or -2 past the end
	 */
	public byte peek(int offset) {
		int p = position + offset;
		return p >= 0 && p < symbols.size() ? symbols.get(p) : END;
	}

	public int getPosition() {
		return position;
	}

	public String getCurrentWord() {
		return position >= 0 && position < words.size() ? words.get(position) : "end of input";
	}

	public int getLine() {
		if (lines.isEmpty()) {
			return 1;
		}
		return lines.get(Math.max(0, Math.min(position, lines.size() - 1)));
	}

	/**
	 * @return whether a new line comes before the current symbol
	 */
	public boolean isAfterNewLine() {
		return position >= 0 && position < newLineBefore.size() && newLineBefore.get(position);
	}

	/**
	 * @return the documentation comment written just before the current symbol, or null
	 */
	public String getDocumentation() {
		return position >= 0 && position < documentation.size() ? documentation.get(position) : null;
	}

	/**
	 * @return the text of every symbol, in order
	 */
	public List<String> getWords() {
		return words;
	}
}
