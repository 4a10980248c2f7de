package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.types.ZPEString;

/**
 * The built-in object HTMLBuilder: add(tag, content) appends the element &lt;tag&gt;content&lt;/tag&gt;
 * (content as given, so built HTML can be nested) and build() gives the HTML so far.
 */
public class HTMLBuilderObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	private final StringBuilder html = new StringBuilder();

	public HTMLBuilderObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "HTMLBuilder");
		addNativeMethod("add", args -> {
			String tag = ObjectArguments.text(args, 0, "HTMLBuilder.add");
			if (!tag.matches("[A-Za-z][A-Za-z0-9-]*")) {
				throw new ZPERuntimeException("HTMLBuilder.add: " + tag + " is not a tag name.");
			}
			html.append('<').append(tag).append('>').append(ObjectArguments.text(args, 1, "HTMLBuilder.add")).append("</").append(tag).append('>');
			return this;
		});
		addNativeMethod("build", args -> new ZPEString(html.toString()));
	}
}
