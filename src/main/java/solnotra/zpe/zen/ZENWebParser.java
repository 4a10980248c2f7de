package solnotra.zpe.zen;

import solnotra.zpe.core.ZPECapturedRun;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEString;

import java.util.HashMap;

/**
 * Runs the YASS code blocks embedded in a web page between "&lt;?yass" and "?&gt;": each block
 * runs on its own, with the given variables set, and is replaced by what it printed (without its
 * last line break). An error is reported on standard error; an unclosed block is left as it is.
 */
public class ZENWebParser {
	private static final String OPEN = "<?yass";
	private static final String CLOSE = "?>";
	private final int permissionLevel;

	public ZENWebParser(int permissionLevel) {
		this.permissionLevel = permissionLevel;
	}

	public String parse(String page, HashMap<Object, Object> variables) {
		HashMap<String, ZPEType> vars = new HashMap<>();
		variables.forEach((k, v) -> vars.put(k.toString(), v instanceof ZPEType t ? t : new ZPEString(String.valueOf(v))));
		StringBuilder out = new StringBuilder();
		int at = 0;
		int start;
		while ((start = page.indexOf(OPEN, at)) >= 0) {
			int end = page.indexOf(CLOSE, start + OPEN.length());
			if (end < 0) {
				break;
			}
			ZPECapturedRun r = ZPECapturedRun.run(page.substring(start + OPEN.length(), end), vars, permissionLevel);
			if (r.error != null) {
				System.err.println(r.error);
			}
			out.append(page, at, start).append(r.output.replaceFirst("\\R$", ""));
			at = end + CLOSE.length();
		}
		return out.append(page.substring(at)).toString();
	}
}
