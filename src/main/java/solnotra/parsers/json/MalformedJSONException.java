package solnotra.parsers.json;

/**
 * Raised when text is not well-formed JSON.
 */
public class MalformedJSONException extends Exception {
	public MalformedJSONException(String message) {
		super(message);
	}
}
