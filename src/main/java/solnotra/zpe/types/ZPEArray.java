/*
 * Fixed-type list that reuses ZPEList storage but records one data type, taken from the first
 * element, and rejects set calls whose element has another type. Reference calls from script code
 * go through runNative, which looks the name up in this class's own method table.
 */
package solnotra.zpe.types;

import solnotra.HelperFunctions;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectArrayDataType;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEReferenceMethod;
import solnotra.zpe.interfaces.ZPEType;

import java.util.HashMap;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * This class represents a hybrid between a ZPEList and an Array. Every item in
 * the array must be of the same datatype.
 */
public class ZPEArray extends ZPEList {

  private static final long serialVersionUID = -2557413559037569547L;
  /**
   * This field hides ZPEList's table, so this.methods in runNative resolves here and list commands
   * such as get or map are not found for arrays.
   */
  private static final Map<String, ZPEStaticRefMethod> methods = new HashMap<String, ZPEStaticRefMethod>();
  /**
   * -1 means no type is fixed yet; set adopts the first element's type.
   */
  private byte dataType = -1;

  static {
    methods.put("resize", ZPEArray.resize_Command::MainMethod);
    methods.put("to_string", ZPEMemberType::toString_Command);
  }

  public ZPEArray(ZPEList l) {
    this.dataType = ZPEHelperFunctions.getDataType(l.get(0));
    for (ZPEType o : l.items) {
      add(o);
    }
  }

  /**
   * Fills size slots with the same default_value instance, writing to items directly so no
   * per-element type check runs.
   */
  public ZPEArray(ZPEType default_value, long size) {
    this.dataType = ZPEHelperFunctions.getDataType(default_value);
    for (long i = 0; i < size; i++) {
      items.add(default_value);
    }
  }

  @Override
  protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
    // CALL is a reference function call
    if (node.type == CALL) {
      ZPEStaticRefMethod fn = this.methods.get(node.id);
      if (fn != null) {
        this.returnValue = fn.call(this, arguments);
      } else {
        ZPECore.printWarning("The reference function call to `" + node.id + "` led to an undefined path because it is disabled by the system properties.");
        this.returnValue = ZPECore.UNDEFINED;
      }
    }

    return this;
  }

  @Override
  public ZPEType set(int index, ZPEType element) {
    //ensure the dataype of the element is correct
    byte t = ZPEHelperFunctions.getDataType(element);

    // The first typed write fixes the array's type; e.g. with dataType -1, a number element stores
    // the number's type, after which a string element throws.
    if (this.dataType == -1) {
      this.dataType = t;
    } else if (this.dataType != t) {
      throw new IncorrectArrayDataType(t, this.dataType);
    }

    return this.items.set(index, element);
  }

  @Override
  public Object set(ZPENumber index, ZPEType element) {
    return set(index.intValue(), element);
  }

  /**
   * Gets a ZPEList version of this object
   *
   * @return a ZPEList containing the items of this array
   */
  public ZPEList toList() {
    // The new list holds the same element references, not copies.
    ZPEList l = new ZPEList();
    l.items.addAll(this.items);
    return l;
  }

  @Override
  public byte getDataType() {
    return this.dataType;
  }

  @Override
  public ZPEType copyOfMe() {
    return new ZPEArray(this);
  }

  /**
   * Grows by appending null slots or shrinks by clearing the tail; e.g. size 5 resized to 2 clears
   * subList(2, 5). Null padding leaves dataType unchanged.
   */
  static class resize_Command implements ZPEReferenceMethod {

    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      // This is the amount of items that we want to resize to
      int newSize = HelperFunctions.stringToInteger(arguments[0].toString());

      if (newSize > ((ZPEArray) owner).items.size()) {
        for (int index = ((ZPEArray) owner).items.size(); index < newSize; index++) {
          ((ZPEArray) owner).items.add(null);
        }
      } else if (((ZPEArray) owner).items.size() > newSize) {
        ((ZPEArray) owner).items.subList(newSize, ((ZPEArray) owner).items.size()).clear();
      }
      return owner;
    }
  }


}
