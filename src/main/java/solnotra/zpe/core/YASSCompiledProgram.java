package solnotra.zpe.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The compiled form of a program: its functions (name, holder whose next is the 12 node),
 * structures, records and global variables.
 */
public class YASSCompiledProgram implements Serializable {
	private static final long serialVersionUID = 6969262720413442131L;

	public ArrayList<Pair> functions = new ArrayList<>();
	public ArrayList<Pair> structures = new ArrayList<>();
	public ArrayList<Pair> record_structures = new ArrayList<>();
	public ArrayList<Pair> variables = new ArrayList<>();
}
