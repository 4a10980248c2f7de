package solnotra.zpe.objects;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEString;

/**
 * The built-in object Parser (also registered as Point): parse_json(text) gives the maps and
 * lists of a JSON text and to_json(value) writes a value as JSON, through ZenithJSONParser.
 */
public class ParserObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	public ParserObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Parser");
		addNativeMethod("parse_json", args -> {
			try {
				return (ZPEType) new ZenithJSONParser().jsonDecode(ObjectArguments.text(args, 0, "Parser.parse_json"), false);
			} catch (MalformedJSONException e) {
				throw new ZPERuntimeException("Parser.parse_json: " + e.getMessage());
			}
		});
		addNativeMethod("to_json", args -> new ZPEString(new ZenithJSONParser().jsonEncode(ObjectArguments.value(args, 0, "Parser.to_json"))));
	}
}
