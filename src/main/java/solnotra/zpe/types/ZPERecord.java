/*
 * Holds a named record whose fields are interpreter variables, keyed by their names wrapped as
 * ZPEString. Fields are added with addField until lock is called; after that the set of fields is
 * fixed, and only their values change through setField. Script calls reach runNative, which
 * dispatches by call name through a static table. get and set take the field name from their first
 * argument, while get_id and set_id use a name held in a class-wide static. Missing fields read as
 * UNDEFINED, and writes to them are ignored.
 */
package solnotra.zpe.types;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEReferenceMethod;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

public class ZPERecord extends ZPEMemberType implements Serializable
{

	private static final long serialVersionUID = -7819831393461871698L;

	static class get_id_Command implements ZPEReferenceMethod
	{
		/**
		 * Every record shares this value, so the field that is read is whatever name it holds when
		 * the call runs.
		 */
		static String id;

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments)
		{
			return ((ZPERecord) owner).getField(id);
		}

	}

	static class set_id_Command implements ZPEReferenceMethod
	{
		static String id;

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ZPERuntimeException
		{
			// With no arguments this acts as a read and returns the field's value instead of the
			// record.
			if (arguments.length != 0)
			{
				ZPEType value = arguments[0];
				((ZPERecord) owner).setField(id, value);
				return owner;
			}
			else
			{
				return ((ZPERecord) owner).getField(id);
			}
		}

	}

	static class get_Command implements ZPEReferenceMethod
	{

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments)
		{
			// The field name is the first argument's text, so a value of any type can name a
			// field.
			String identifier = arguments[0].toString();

			return ((ZPERecord) owner).getField(identifier);
		}

	}

	static class set_Command implements ZPEReferenceMethod
	{

		public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ZPERuntimeException
		{
			String identifier = arguments[0].toString();
			ZPEType value = arguments[1];

			((ZPERecord) owner).setField(identifier, value);

			return owner;
		}

	}

	private static final Map<String, ZPEStaticRefMethod> methods = new HashMap<>();

	static
	{
		methods.put("get", get_Command::MainMethod);
		methods.put("set", set_Command::MainMethod);

		methods.put("get_id", get_id_Command::MainMethod);
		methods.put("set_id", set_id_Command::MainMethod);

		methods.put("to_string", ZPEMemberType::toString_Command);
	}

	/**
	 * addField puts a ZPEVariable in each entry, and every read casts back to that type; lookups
	 * with a fresh ZPEString(id) work because ZPEString equality and hash depend only on the text.
	 */
	private final Map<ZPEString, Object> fields = new HashMap<ZPEString, Object>();

	/**
	 * Keeps names in the order they were added, which the map's own key order does not.
	 */
	private final ZPEList fieldNames = new ZPEList();

	String name;

	ZPEPropertyWrapper par;

	private boolean locked = false;

	public ZPERecord(ZPEPropertyWrapper parent, String name)
	{
		this.name = name;
		par = parent;
	}

	@Override
	protected ZPEMemberType runNative(IAST node, ZPEType[] arguments)
			throws ZPERuntimeException, ExitHalt, BreakPointHalt
	{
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

	public void lock()
	{
		this.locked = true;
	}

	public ZPEList getFieldNames()
	{
		// Returns a copy, so callers cannot change the stored name list.
		return (ZPEList) fieldNames.copyOfMe();
	}

	public boolean hasField(String id)
	{
		return fields.containsKey(new ZPEString(id));
	}

	public void addField(String id, ZPEVariable value)
	{
		// After lock, new fields are dropped without any error.
		if (!locked)
		{
			this.fields.put(new ZPEString(id), value);
			this.fieldNames.add(new ZPEString(id));
		}
	}

	public void setField(String id, ZPEType value) throws ZPERuntimeException
	{
		// Writing to an unknown field does nothing; an existing field changes through its
		// variable.
		if (fields.containsKey(new ZPEString(id)))
		{
			ZPEVariable var = (ZPEVariable) fields.get(new ZPEString(id));
			var.setValue(value);
		}
	}

	public ZPEType getField(String id)
	{
		// Unknown names read as UNDEFINED rather than null.
		if (!fields.containsKey(new ZPEString(id)))
			return ZPECore.UNDEFINED;

		ZPEVariable var = (ZPEVariable) fields.get(new ZPEString(id));
		return var.getValue();
	}

	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder("record structure " + name + " {");

		int size = fields.size();
		int i = 0;
		// Fields print in hash order, not in fieldNames order, and a field with a null value shows
		// only its type and name, e.g. record structure P {T x = 5, T y}, where T is each field's
		// type name.
		for (ZPEString o : fields.keySet())
		{
			ZPEVariable var = (ZPEVariable) fields.get(o);
			if (var.getValue() != null)
			{
				String valueStr = var.getValue().toString();
				out.append(ZPEHelperFunctions.typeByteToString(var.getAssignedType())).append(" ")
						.append(o.toString()).append(" = ").append(valueStr);
			}
			else
			{
				out.append(ZPEHelperFunctions.typeByteToString(var.getAssignedType())).append(" ")
						.append(o.toString());
			}
			if (i < (size - 1))
			{
				out.append(", ");
			}
			i++;
		}

		out.append("}");

		return out.toString();
	}

	@Override
	public ZPEType copyOfMe()
	{
		// Returns the same object, so a copied record shares its fields and lock state with the
		// original.
		return this;
	}
}
