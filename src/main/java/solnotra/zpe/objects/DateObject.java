package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;

import java.util.Date;

/**
 * The built-in object Date: a moment in time, now by default.
 */
public class DateObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	private Date date = new Date();

	public DateObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Date");
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return date.toString();
	}
}
