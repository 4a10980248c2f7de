package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEString;

/**
 * The exception that try/catch binds to its variable; new Exception("message") makes one.
 */
public class ExceptionObject extends ZPEStructure {
	private static final long serialVersionUID = -4693128452297474129L;

	private String message = "";

	public ExceptionObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Exception");
		addNativeMethod("get_message", args -> new ZPEString(message));
	}

	public ExceptionObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String message) {
		this(runtime, parent);
		this.message = message == null ? "" : message;
	}

	@Override
	public void construct(IAST arguments) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		ZPEType[] args = ZPEKit.arguments(runtime, arguments);
		if (args.length > 0) {
			message = String.valueOf(args[0]);
		}
	}

	@Override
	public String toString() {
		return "Exception: " + message;
	}
}
