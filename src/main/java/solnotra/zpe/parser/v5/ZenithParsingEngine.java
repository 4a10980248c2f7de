package solnotra.zpe.parser.v5;

import solnotra.zpe.core.YASSByteCodes;

/**
 * The tokenizer of YASS: reads the source one symbol at a time. -2 is the end of input.
 */
public class ZenithParsingEngine {

	private byte current = -2;

	public ZenithParsingEngine(String code, boolean caseInsensitive, YASSByteCodes byteCodes) {
	}

	public byte getNextSymbol() {
		return current;
	}

	public byte getCurrentSymbol() {
		return current;
	}
}
