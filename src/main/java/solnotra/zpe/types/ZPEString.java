/*
 * Represents interpreter strings as a mutable wrapper around one Java String held in value. Script
 * calls reach runNative, which finds the call name in a static table of command functions. append,
 * prepend and cut replace value in place, while get, length and empty return new values. Equality
 * and hashing depend only on the text, which lets other types use fresh instances as lookup keys.
 * Indexing through charAt and getIndex honours the base-1 option, and iteration yields
 * one-character strings.
 */
package solnotra.zpe.types;

import solnotra.HelperFunctions;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEIndexableElement;
import solnotra.zpe.interfaces.ZPEReferenceMethod;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The string type.
 */
public class ZPEString extends ZPEMemberType implements Iterable, Comparable, Serializable, ZPEIndexableElement
{

	private static final long serialVersionUID = -3248684484655054377L;

	static class get_Command implements ZPEReferenceMethod
	{

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments)
		{
			int maximum;
			int minimum;
			// Parsed before the any check, so for "any" this value is replaced whenever the string
			// is non-empty.
			int index = HelperFunctions.stringToInteger(arguments[0].toString());

			// "any" picks a random character; an empty string keeps the parsed index, which charAt
			// reports as out of range.
			if (arguments[0].toString().equalsIgnoreCase("any") && !((ZPEString) owner).value.isEmpty())
			{
				// For a length of 5, maximum is 4 and nextInt(5) gives 0 to 4, each a valid
				// position.
				maximum = ((ZPEString) owner).value.length() - 1;
				minimum = 0;
				Random rand = new Random();
				index = rand.nextInt((maximum - minimum) + 1) + minimum;
			}

			// Reads value directly rather than through charAt, so the base-1 option does not shift
			// this index.
			return new ZPEString("" + ((ZPEString) owner).value.charAt(index));
		}

	}

	/**
	 * Appends a string to this string
	 * <b>Example in Zephyr</b> s.append('status ');
	 */
	static class append_Command implements ZPEReferenceMethod
	{

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments)
		{
			String append = arguments[0].toString();
			((ZPEString) owner).value = ((ZPEString) owner).value + append;
			return owner;
		}

	}

	static class prepend_Command implements ZPEReferenceMethod
	{

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments)
		{
			String prepend = arguments[0].toString();
			((ZPEString) owner).value = prepend + ((ZPEString) owner).value;
			return owner;
		}

	}

	static class cut_Command implements ZPEReferenceMethod
	{

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments)
		{
			// Removes the positions from index1 up to but not including index2 and returns them;
			// "abcdef" cut at 1 and 3 becomes "adef" and returns "bc".
			int index1 = HelperFunctions.stringToInteger(arguments[0].toString());
			int index2 = HelperFunctions.stringToInteger(arguments[1].toString());
			String newValue = ((ZPEString) owner).value.substring(0, index1) + ((ZPEString) owner).value.substring(index2);
			// Taken from the old text, which stays in value until the next line overwrites it.
			String output = ((ZPEString) owner).value.substring(index1, index2);
			((ZPEString) owner).value = newValue;
			return new ZPEString(output);
		}

	}

	static class length_Command implements ZPEReferenceMethod
	{

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments)
		{
			return new ZPENumber(((ZPEString) owner).value.length());
		}

	}

	static class empty_Command implements ZPEReferenceMethod
	{

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments)
		{
			return new ZPEBoolean(((ZPEString) owner).value.isEmpty());
		}

	}

	/**
	 * Prints this string directly to the output.
	 * <b>Example in Zephyr</b> s.dump();
	 */
	static class dump_Command implements ZPEReferenceMethod
	{

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments)
		{
			ZPECore.print(((ZPEString) owner).value);
			// Returns null rather than a value, and the text goes only to the output.
			return null;
		}

	}

	private static final Map<String, ZPEStaticRefMethod> methods = new HashMap<>();

	static
	{
		methods.put("get", get_Command::MainMethod);
		methods.put("append", append_Command::MainMethod);
		methods.put("prepend", prepend_Command::MainMethod);

		methods.put("cut", cut_Command::MainMethod);
		methods.put("length", length_Command::MainMethod);
		methods.put("empty", empty_Command::MainMethod);

		methods.put("dump", dump_Command::MainMethod);

		methods.put("to_string", ZPEMemberType::toString_Command);
	}

	String value = "";

	static class CharacterIterator implements Iterator<ZPEString>
	{

		private final String str;
		private int pos = 0;

		public CharacterIterator(String str)
		{
			// Keeps the String as it was when iteration started; appends put a new String into
			// value, so they don't change an iteration already running.
			this.str = str;
		}

		@Override
		public boolean hasNext()
		{
			return pos < str.length();
		}

		@Override
		public ZPEString next()
		{
			return new ZPEString(str.charAt(pos++));
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	@Override
	protected ZPEMemberType runNative(IAST node, ZPEType[] arguments)
			throws ZPERuntimeException, ExitHalt, BreakPointHalt, IncorrectDataTypeException, InternalException
	{

		// Only CALL nodes dispatch; the command's result goes to returnValue and the string itself
		// is returned.
		if (node.type == CALL)
		{

			ZPEStaticRefMethod fn = methods.get(node.id);
			if (fn != null)
			{
				this.returnValue = fn.call(this, arguments);
			}
			else
			{
				ZPECore.printWarning("The reference function call to `" + node.id
						+ "` led to an undefined path because it is disabled by the system properties.");
				this.returnValue = ZPECore.UNDEFINED;
			}

		}

		return this;
	}

	public ZPEString(char c)
	{
		value = "" + c;
	}

	public ZPEString(String s)
	{
		value = s;
	}

	public ZPEString(ZPEString s)
	{
		value = s.value;
	}

	@Override
	public ZPEType copyOfMe()
	{
		return new ZPEString(this);
	}

	@Override
	public int hashCode()
	{
		// Built from the text alone, matching equals, so equal strings always hash alike.
		return value.hashCode();
	}

	public int length()
	{
		return value.length();
	}

	// Shifts the index down by one when base-1 indexing is enabled.
	public char charAt(int index)
	{
		// With base-1 on, charAt(1) reads the first character, value.charAt(0).
		if (ZPEInstance.getOptionBase1Property())
		{
			index--;
		}

		return value.charAt(index);
	}

	public char charAt(ZPENumber index)
	{
		int i = index.intValue();

		if (ZPEInstance.getOptionBase1Property())
		{
			i--;
		}

		return value.charAt(i);
	}

	public CharSequence subSequence(int start, int end)
	{
		return value.subSequence(start, end);
	}

	public void set(String s)
	{
		value = s;
	}

	@Override
	public String toString()
	{
		return value;
	}

	@Override
	public Iterator iterator()
	{
		return new CharacterIterator(this.value);
	}

	@Override
	public ZPEString copy()
	{
		return new ZPEString(value);
	}

	public int compareNumerically(ZPEString str)
	{
		// Shorter strings rank lower before any character is looked at, so "99" against "100"
		// gives -1.
		if (value.length() < str.length())
		{
			return -1;
		}

		if (value.length() > str.length())
		{
			return 1;
		}

		int len = Math.max(value.length(), str.length());
		// The lengths are equal here, so the characters decide from the left; "123" against "129"
		// gives -1 at the last place.
		for (int i = 0; i < len; i++)
		{
			if (value.charAt(i) < str.value.charAt(i))
			{
				return -1;
			}
			else if (value.charAt(i) > str.value.charAt(i))
			{
				return 1;
			}
		}

		return 0;
	}

	@Override
	public int compareTo(Object o)
	{
		// Compares this value to o's text, so "a" against "b" gives a negative result.
		return value.compareTo(o.toString());
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ZPEString))
		{
			return false;
		}

		// Compares text only, so two distinct objects with the same characters are equal.
		return o.toString().equals(value);
	}

	public boolean equalsStr(String s)
	{
		return s.equals(value);
	}

	@Override
	public Object getIndex(Object pos)
	{
		// The position is parsed from its text and passes through charAt, so base-1 applies, and
		// the char comes back boxed as a Character.
		return charAt(HelperFunctions.stringToInteger(pos.toString()));
	}
}
