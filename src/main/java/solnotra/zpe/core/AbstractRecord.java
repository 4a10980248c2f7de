package solnotra.zpe.core;

import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPERecord;

import java.io.Serializable;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The definition of a record: a chain of field declarations (16 nodes, optionally typed, with
 * optional default values). new Name(a, b) fills the fields in order.
 */
public class AbstractRecord implements Serializable {
	private static final long serialVersionUID = 2280036542817113917L;

	String name;
	public IAST code;
	public byte access;

	public AbstractRecord(String name, IAST body, byte scope) {
		this.name = name;
		this.code = body;
		this.access = scope;
	}

	ZPERecord instantiate(ZPEFunction owner, IAST arguments) throws ZPERuntimeException {
		ZPERuntimeEnvironment rt = owner.ownerRuntime;
		ZPERecord r = new ZPERecord(owner, name);
		try {
			ZPEType[] args = arguments == null ? new ZPEType[0] : rt.generateArguments(arguments);
			int i = 0;
			for (IAST n = code; n != null; n = n.next) {
				if (n.type == ASSIGN) {
					byte type = n.left != null && n.left.type == TYPE ? (Byte) n.left.value : MIXED_TYPE;
					ZPEType value = i < args.length ? args[i] : rt.evaluateExpression((IAST) n.value, owner);
					r.addField(n.middle.id, new ZPEVariable(n.middle.id, value, n.scope, owner, type));
					i++;
				}
			}
		} catch (ZPERuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ZPERuntimeException("The record " + name + " could not be created. " + e.getMessage());
		}
		r.lock();
		return r;
	}
}
