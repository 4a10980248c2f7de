/*
 * Holds a single java.util.Date and exposes native methods that read its day, month and year or
 * format it as text. The three getters share the field helper, which reads one Calendar field from
 * the stored date; setDate lets host code replace the moment that every method reports.
 */
package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The built-in object Date: a moment in time, now by default. get_day, get_month (1 to 12),
 * get_year and format(pattern), a java.text.SimpleDateFormat pattern.
 */
public class DateObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	/**
	 * Set when the object is created, so a fresh Date reports the moment of its construction until
	 * setDate replaces it.
	 */
	private Date date = new Date();

	public DateObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Date");
		addNativeMethod("get_day", args -> new ZPENumber(field(Calendar.DAY_OF_MONTH)));
		// Calendar.MONTH counts from 0, so January comes back as 0 and the added 1 makes it 1.
		addNativeMethod("get_month", args -> new ZPENumber(field(Calendar.MONTH) + 1));
		addNativeMethod("get_year", args -> new ZPENumber(field(Calendar.YEAR)));
		addNativeMethod("format", args -> {
			String pattern = ObjectArguments.text(args, 0, "Date.format");
			try {
				// A new SimpleDateFormat is built on each call; "dd/MM/yyyy" gives, for example,
				// "07/03/2024", and an invalid pattern throws IllegalArgumentException.
				return new ZPEString(new SimpleDateFormat(pattern).format(date));
			} catch (IllegalArgumentException e) {
				throw new ZPERuntimeException("Date.format: the pattern " + pattern + " is not valid.");
			}
		});
	}

	private int field(int f) {
		// A fresh Calendar is built for each read, so the fields follow the JVM's default time
		// zone.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(f);
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return date.toString();
	}
}
