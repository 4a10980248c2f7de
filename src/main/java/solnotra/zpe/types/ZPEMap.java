/*
 * Wraps a Java HashMap of interpreter values so one object serves both as a script value and as a
 * java.util.Map. Script calls reach runNative, which looks up the call name in a static table of
 * command functions and stores the result in returnValue. Java callers use the Map methods
 * directly, and both paths read and write the single values field. Equality compares the sizes and
 * then every key and value. compareTo falls back to the text form when two maps hold different
 * entries, and printed or joined forms follow hash order, so they have no fixed order.
 */
package solnotra.zpe.types;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEIndexableElement;
import solnotra.zpe.interfaces.ZPEReferenceMethod;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The map type. Maps are an unordered collection. There are never any guarantees made about
 * the order of keys.
 */
public class ZPEMap extends ZPEMemberType implements Iterable<ZPEType>, Serializable, Map<ZPEType, ZPEType>,
		ZPEIndexableElement, Comparable
{

	private static final long serialVersionUID = 332479554659616391L;

	static class get_Command implements ZPEReferenceMethod
	{

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments)
		{
			// Returns the value stored under the first argument, or null when that key is absent.
			return ((ZPEMap) owner).get(arguments[0]);
		}

	}

	static class put_Command implements ZPEReferenceMethod
	{

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments)
		{
			((ZPEMap) owner).put(arguments[0], arguments[1]);
			// Returns the map itself rather than the replaced value, so script calls can be
			// chained.
			return owner;
		}

	}

	static class remove_Command implements ZPEReferenceMethod
	{

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments)
		{
			((ZPEMap) owner).remove(arguments[0]);
			// Like put, this returns the map so calls chain, and the removed value is dropped.
			return owner;
		}

	}

	/**
	 * These are the call names reachable from scripts; any other name ends in UNDEFINED with a
	 * warning in runNative.
	 */
	private static final Map<String, ZPEStaticRefMethod> methods = new HashMap<>();

	static
	{
		methods.put("get", get_Command::MainMethod);
		methods.put("put", put_Command::MainMethod);
		methods.put("remove", remove_Command::MainMethod);

		methods.put("to_string", ZPEMemberType::toString_Command);
	}

	/**
	 * Every method reads and writes this store; fromMap can swap it for a caller's map, after
	 * which both share it.
	 */
	HashMap<ZPEType, ZPEType> values = new HashMap<ZPEType, ZPEType>();

	public ZPEMap()
	{

	}

	public ZPEMap(ZPEMap source)
	{
		// Copies entry by entry through put, reusing the key and value objects themselves, so
		// copyOfMe gives a new map that holds the same elements.
		for (ZPEType ele : source.keySet())
		{
			this.put(ele, source.get(ele));
		}
	}

	@Override
	protected ZPEMemberType runNative(IAST node, ZPEType[] arguments)
			throws ZPERuntimeException, ExitHalt, BreakPointHalt
	{
		// Only CALL nodes are dispatched. Any other node leaves returnValue as it was and
		// still returns this.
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

	@Override
	public ZPEType copyOfMe()
	{
		return new ZPEMap(this);
	}

	@Override
	public int hashCode()
	{
		// Hashes the text form, so the result depends on each key's and value's toString.
		return values.toString().hashCode();
	}

	@Override
	public Set<ZPEType> keySet()
	{
		// Builds a new set, so adding to or removing from the result leaves the map unchanged.
		Set<ZPEType> keys = new HashSet<>();
		for (ZPEType k : values.keySet())
		{
			keys.add(k);
		}
		return keys;

	}

	@Override
	public Set<Entry<ZPEType, ZPEType>> entrySet()
	{
		// The set is new, but the entries in it are those of the backing map.
		return new HashSet<Entry<ZPEType, ZPEType>>(values.entrySet());
	}

	public void putAll(ZPEMap other)
	{
		// Copies every entry of other into this map, replacing the values of keys already present.
		values.putAll(other.values);
	}

	public void flip()
	{
		// Swaps keys and values, so {a=>1, b=>2} becomes {1=>a, 2=>b}; when two keys share a value
		// only one survives, and which one depends on hash iteration order.
		HashMap<ZPEType, ZPEType> out = new HashMap<ZPEType, ZPEType>();
		for (ZPEType s : values.keySet())
		{
			ZPEType val = values.get(s);
			out.put(val, s);
		}
		values = out;
	}

	public String stringify()
	{
		StringBuilder out = new StringBuilder();
		for (ZPEType o : keySet())
		{
			// Puts & only between pairs, because after the first pair the builder always holds at
			// least "="; {x=>1, y=>2} joins as x=1&y=2 in set order.
			if (!out.toString().isEmpty())
				out.append("&");
			out.append(o.toString()).append("=").append(this.get(o).toString());
		}
		return out.toString();
	}

	@Override
	public boolean containsKey(Object key)
	{
		if (key instanceof ZPEType)
		{
			return this.values.containsKey(key);
		}
		return false;
	}

	public boolean containsKey(ZPEType key)
	{
		return this.values.containsKey(key);
	}

	@Override
	public int size()
	{
		return this.values.size();
	}

	@Override
	public ZPEType get(Object key)
	{
		if (key instanceof ZPEType)
		{
			return this.values.get(key);
		}
		return null;
	}

	public ZPEType get(ZPEType key)
	{
		return this.values.get(key);
	}

	/**
	 * Keeps the caller's map itself rather than copying it, so later changes on either side show
	 * in both.
	 */
	public void fromMap(HashMap<ZPEType, ZPEType> map)
	{
		this.values = map;
	}

	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder("[");
		int i = 0;
		int count = this.values.size();
		// An empty map prints as [=>]; otherwise the last entry, found by counting, gets no
		// trailing comma, e.g. [a=>1, b=>2].
		if (count > 0)
		{
			for (Entry<ZPEType, ZPEType> e : this.values.entrySet())
			{
				if (i == (count - 1))
					out.append(e.getKey()).append("=>").append(e.getValue());
				else
					out.append(e.getKey()).append("=>").append(e.getValue()).append(", ");
				i++;
			}
		}
		else
		{
			out.append("=>");
		}
		return out + "]";
	}

	@Override
	public Iterator<ZPEType> iterator()
	{
		// Iterating a map walks its keys only, and values are fetched with get.
		return this.values.keySet().iterator();
	}

	@Override
	public boolean isEmpty()
	{
		return this.values.isEmpty();
	}

	@Override
	public boolean containsValue(Object value)
	{
		if (value instanceof ZPEType)
		{
			return this.values.containsValue(value);
		}
		return false;
	}

	public boolean containsValue(ZPEType value)
	{
		return this.values.containsValue(value);
	}

	@Override
	public ZPEType put(ZPEType key, ZPEType value)
	{
		if (key != null)
		{
			return this.values.put(key, value);
		}
		return this.values.put(null, value);
	}

	@Override
	public ZPEType remove(Object key)
	{
		if (key instanceof ZPEType)
		{
			return this.values.remove(key);
		}
		return null;
	}

	public ZPEType remove(ZPEType key)
	{
		return this.values.remove(key);
	}

	@Override
	public void putAll(Map map)
	{
		this.values.putAll(map);
	}

	@Override
	public void clear()
	{
		this.values.clear();
	}

	@Override
	public Collection values()
	{
		return this.values.values();
	}

	@Override
	public Object getIndex(Object i)
	{
		// Returns null both for a missing key and for an index that is not a ZPEType.
		if (i instanceof ZPEType)
		{
			if (this.values.containsKey(i))
			{
				return this.values.get(i);
			}
		}

		return null;
	}

	public Object getIndex(ZPEType i)
	{
		if (this.values.containsKey(i))
		{
			return this.values.get(i);
		}

		return null;
	}

	public Map<?, ?> toMap()
	{
		// Hands out the backing map itself, so edits made through it change this map.
		return this.values;
	}

	public boolean containsEverything(ZPEMap other)
	{

		// Equal sizes plus every key of this map present in other with an equal value means both
		// hold the same entries; {a=>1} against {a=>1, b=>2} fails at this size check.
		if (other.size() != this.values.size())
		{
			return false;
		}

		for (ZPEType key : this.values.keySet())
		{
			if (!other.containsKey(key))
			{
				return false;
			}
			else
			{
				if (!other.get(key).equals(this.values.get(key)))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compares every key and value of both maps.
	 *
	 * @param o the object to compare against
	 * @return true if o is a map with the same keys and values
	 */
	@Override
	public boolean equals(Object o)
	{

		if (!(o instanceof ZPEMap))
		{
			return false;
		}

		return this.containsEverything((ZPEMap) o);
	}

	public boolean equals(ZPEMap other)
	{
		return this.containsEverything(other);
	}

	@Override
	public int compareTo(Object other)
	{

		// Anything that is not a map compares as equal, giving 0.
		if (!(other instanceof ZPEMap))
		{
			return 0;
		}

		if (this.containsEverything((ZPEMap) other))
		{
			return 0;
		}

		if (((ZPEMap) other).containsEverything(this))
		{
			return -1;
		}

		// Maps with different entries are ordered by their text, as the comparison operators do.
		return this.toString().compareTo(other.toString());
	}

}
