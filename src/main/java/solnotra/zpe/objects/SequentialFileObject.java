/*
 * Reads or writes a text file one line at a time through native methods. The open method stores
 * either a UTF-8 reader or a UTF-8 writer, depending on the mode. read_line and write_line each
 * check for their own stream, and close releases whichever stream is open. open always calls close
 * first, so at most one stream is held at any time.
 */
package solnotra.zpe.objects;

import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEString;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * The built-in object SequentialFile: a text file read or written a line at a time. open(path,
 * mode) with mode "r", "w" or "a"; read_line() gives undefined at the end; write_line(text);
 * close().
 */
public class SequentialFileObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	/**
	 * Reader and writer are transient, so a deserialized object has no open file.
	 */
	private transient BufferedReader reader;
	private transient BufferedWriter writer;

	public SequentialFileObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "SequentialFile");
		addNativeMethod("open", args -> {
			String path = ObjectArguments.text(args, 0, "SequentialFile.open");
			String mode = ObjectArguments.text(args, 1, "SequentialFile.open");
			// Closing first releases the previous file before any check of the mode, so even an
			// open with an invalid mode closes it.
			close();
			try {
				switch (mode) {
					case "r" -> reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
					// The append flag is true only for "a"; "w" truncates an existing file.
					case "w", "a" -> writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, mode.equals("a")), StandardCharsets.UTF_8));
					// This error is not an IOException, so it passes through the catch below
					// unchanged.
					default -> throw new ZPERuntimeException("SequentialFile.open: the mode must be \"r\", \"w\" or \"a\", not \"" + mode + "\".");
				}
			} catch (IOException e) {
				throw new ZPERuntimeException("SequentialFile.open: " + path + " could not be opened. " + e.getMessage());
			}
			return new ZPEBoolean(true);
		});
		addNativeMethod("read_line", args -> {
			if (reader == null) {
				throw new ZPERuntimeException("SequentialFile.read_line: no file is open for reading.");
			}
			try {
				String line = reader.readLine();
				// readLine returns null at the end of the file, which becomes UNDEFINED for the
				// script.
				return line == null ? ZPECore.UNDEFINED : new ZPEString(line);
			} catch (IOException e) {
				throw new ZPERuntimeException("SequentialFile.read_line: " + e.getMessage());
			}
		});
		addNativeMethod("write_line", args -> {
			if (writer == null) {
				throw new ZPERuntimeException("SequentialFile.write_line: no file is open for writing.");
			}
			try {
				writer.write(ObjectArguments.text(args, 0, "SequentialFile.write_line"));
				// newLine writes the platform's line separator. Output is buffered, so lines may
				// not reach the file until close flushes the writer.
				writer.newLine();
			} catch (IOException e) {
				throw new ZPERuntimeException("SequentialFile.write_line: " + e.getMessage());
			}
			return new ZPEBoolean(true);
		});
		addNativeMethod("close", args -> new ZPEBoolean(close()));
	}

	private boolean close() {
		// try-with-resources skips null resources and closes the writer before the reader,
		// flushing any buffered lines. The method returns true only if some stream was open.
		try (BufferedReader r = reader; BufferedWriter w = writer) {
			return r != null || w != null;
		} catch (IOException e) {
			throw new ZPERuntimeException("SequentialFile.close: " + e.getMessage());
		} finally {
			// Running in finally, these lines clear both fields even when closing throws, so a
			// failed close never leaves a stale stream behind.
			reader = null;
			writer = null;
		}
	}
}
