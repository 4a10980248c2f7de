package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;

import java.util.ArrayList;

/**
 * Several values returned at once; an argument list receives them as a list.
 */
public class ZPEMultipleReturnArray extends ArrayList<ZPEType> implements ZPEType {
	private static final long serialVersionUID = 2310985573541231337L;

	public ZPEList toList() {
		ZPEList l = new ZPEList();
		l.addAll(this);
		return l;
	}
}
