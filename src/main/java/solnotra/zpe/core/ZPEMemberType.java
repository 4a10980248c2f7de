/*
 * Gives values a set of named methods looked up in one static table. runNative takes a CALL node,
 * finds the method by the node's id and calls it with this object as owner. The result is stored
 * in returnValue, which callers read through getReturnValue after the call. runNative returns this
 * object.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPECoreType;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEString;

import java.util.HashMap;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * This class provides the ability to treat the class as a type in ZPE.
 */
public class ZPEMemberType implements ZPECoreType {

    protected ZPEType returnValue;
    protected ZPERuntimeEnvironment runtimeEnvironment;

    /**
     * Static, so every instance and subclass shares the same name-to-method table.
     */
    private static final Map<String, ZPEMemberType.ZPEStaticRefMethod> methods = new HashMap<>();

    static {
        methods.put("to_string", ZPEMemberType::toString_Command);

    }


    protected static ZPEType toString_Command(ZPEMemberType owner, ZPEType[] args) {
        return new ZPEString(owner.toString());
    }

    @Override
    public ZPEType copyOfMe() {
        // Returns the same instance, so a copy shares returnValue and runtimeEnvironment with the
        // original.
        return this;
    }

    public ZPEType getReturnValue() {
        return returnValue;
    }

    public void setParent(ZPERuntimeEnvironment p) {
        this.runtimeEnvironment = p;
    }

    /**
     * For any node that is not CALL, returnValue keeps the result of the previous call.
     */
    protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt, IncorrectDataTypeException, InternalException {
        // CALL is the reference node type
        if (node.type == CALL) {


            ZPEStaticRefMethod fn = methods.get(node.id);

            if (fn != null) {
                returnValue = fn.call(this, arguments);
            } else {
                // An unknown name gives a warning and UNDEFINED rather than an exception.
                ZPECore.printWarning("The reference function call to `" + node.id + "` led to an undefined path because it is disabled by the system properties.");
                returnValue = ZPECore.UNDEFINED;
            }

        }

        return this;
    }

    public ZPEMemberType copy() {
        return this;
    }


    /**
     * Functional interface for static reference method
     */
    @FunctionalInterface
    public interface ZPEStaticRefMethod {
        /**
         * The owner is passed explicitly, so a single static method reference can serve every
         * instance.
         */
        ZPEType call(ZPEMemberType owner, ZPEType[] args) throws ZPERuntimeException, ExitHalt, BreakPointHalt, IncorrectDataTypeException, InternalException;
    }
}
