/*
 * Script-level list value backed by an ArrayList of ZPEType, exposed both as a java.util.List and
 * as a script object. Script code reaches it through runNative, which looks up a name in a static
 * table of reference commands and leaves the result in returnValue. Index reads go through get,
 * which applies the base-1 option and either clamps or wraps negative indexes depending on the
 * index safety property; the range, sublist and circular commands all route through it. map,
 * filter and reduce drive a ZPEFunction by setting its named parameters before each run.
 */
package solnotra.zpe.types;

import solnotra.HelperFunctions;
import solnotra.zpe.core.FunctionReference;
import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.ZPERandomizer;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEIndexableElement;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * This class represents the ZPE primitive list
 */
public class ZPEList extends ZPEMemberType implements Iterable<ZPEType>, Serializable,
        ZPEIndexableElement, Comparable, List<ZPEType> {

  private static final long serialVersionUID = -3732999098229747772L;
  /**
   * Maps script method names to the static command handlers registered below; shared by every list
   * instance.
   */
  private static final Map<String, ZPEStaticRefMethod> methods = new HashMap<String, ZPEStaticRefMethod>();
  /**
   * Backing storage; package-visible so ZPEArray and the command classes read and write it
   * directly.
   */
  ArrayList<ZPEType> items = new ArrayList<ZPEType>();

  static {
    methods.put("get", ZPEList.get_Command::MainMethod);
    methods.put("put", ZPEList.put_Command::MainMethod);
    methods.put("push", ZPEList.push_Command::MainMethod);
    methods.put("get_circular", ZPEList.get_circular_Command::MainMethod);
    methods.put("sublist", ZPEList.sublist_Command::MainMethod);
    methods.put("remove", ZPEList.remove_Command::MainMethod);
    methods.put("length", ZPEList.length_Command::MainMethod);
    methods.put("copy", ZPEList.copy_Command::MainMethod);
    methods.put("map", ZPEList.map_Command::MainMethod);
    methods.put("filter", ZPEList.filter_Command::MainMethod);
    methods.put("reduce", ZPEList.reduce_Command::MainMethod);
    methods.put("to_string", ZPEMemberType::toString_Command);
  }

  public ZPEList() {

  }

  /**
   * Copies element references from l into a fresh backing list.
   */
  public ZPEList(ZPEList l) {
    this.items.addAll(l.items);
  }

  @Override
  protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
    // CALL is a reference function call
    if (node.type == CALL) {
      // Unknown names produce a warning and UNDEFINED rather than an exception; the list itself is
      // returned, with the call's value in returnValue.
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
  public ZPEType copyOfMe() {
    return new ZPEList(this);
  }

  /**
   * Prints the string representation of this list and returns it.
   *
   * @return the string representation of the list
   */
  public String print() {
    // Builds the same text as toString while echoing each piece to ZPECore.print as it goes.
    StringBuilder output = new StringBuilder();

    ZPECore.print("[", true);
    output.append("[");

    int i;
    // Every item but the last is followed by a comma; the last is appended alone, and an empty
    // list gives [].
    for (i = 0; i < items.size() - 1; i++) {
      Object item = items.get(i);
      if (item == null) {
        ZPECore.print("null, ", true);
        output.append("null, ");
      } else {
        ZPECore.print(item + ", ", true);
        output.append(item).append(", ");
      }
    }

    if (i < items.size()) {
      ZPECore.print(String.valueOf(items.get(i)), true);
      output.append(items.get(i));
    }

    ZPECore.print("]", true);
    output.append("]");

    return output.toString();
  }

  public ZPEList createCopy() {
    return new ZPEList(this);
  }

  @Override
  public void add(int i, ZPEType o) {
    this.items.add(i, o);
  }

  @Override
  public int indexOf(Object o) {
    return this.items.indexOf(o);
  }

  @Override
  public int lastIndexOf(Object o) {
    return this.items.lastIndexOf(o);
  }

  @Override
  public Object[] toArray() {
    return this.items.toArray();
  }

  @Override
  public boolean contains(Object o) {
    // Membership is by string form, so any item whose toString matches o's counts as a match; null
    // padding slots match nothing.
    String s = o.toString();
    for (Object item : items) {
      if (item != null && item.toString().equals(s)) {
        return true;
      }
    }
    return false;
  }

  public void shuffle() {
    Collections.shuffle(items);
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder("[");

    int i;
    for (i = 0; i < this.items.size() - 1; i++) {
      Object item = this.items.get(i);
      if (item == null) {
        out.append("null, ");
      } else {
        out.append(item).append(", ");
      }
    }

    if (i < this.items.size()) {
      out.append(this.items.get(i));
    }

    return out + "]";
  }

  /**
   * Adds all of the items of another list to this list.
   *
   * @param c the object to copy
   */
  public void addAll(ZPEList c) {
    this.items.addAll(c.items);
  }

  @Override
  public int size() {
    return this.items.size();
  }

  @Override
  public ZPEType get(int i) {
    // With base-1 on, index 1 addresses the first item.
    if (ZPEInstance.getOptionBase1Property()) {
      i--;
    }

    // Index safety clamps negatives to 0; otherwise they count back from the end, e.g. size 5 and
    // i = -2 gives 3, and i = -7 goes to -2 and then to 3. An empty list has no such item.
    if (ZPEInstance.getIndexSafetyProperty()) {
      if (i < 0) {
        i = 0;
      }
    } else {
      while (i < 0 && !this.items.isEmpty()) {
        i = this.items.size() - Math.abs(i);
      }
    }

    return this.items.get(i);
  }

  /**
   * Same index rules as get(int), reading the position from a ZPENumber.
   */
  public ZPEType get(ZPENumber index) {
    int i = index.intValue();

    if (ZPEInstance.getOptionBase1Property()) {
      i--;
    }

    if (ZPEInstance.getIndexSafetyProperty()) {
      if (i < 0) {
        i = 0;
      }
    } else {
      while (i < 0 && !this.items.isEmpty()) {
        i = this.items.size() - Math.abs(i);
      }
    }

    return this.items.get(i);
  }

  /*
   * start, inclusive; end, inclusive
   */
  public ZPEList getRange(int start, int end) {
    ZPEList output = new ZPEList();
    // Both ends are inclusive and read through get, so the base-1 and negative rules apply; e.g.
    // getRange(1, 3) returns three items.
    for (int i = start; i <= end; i++) {
      output.add(this.get(i));
    }

    return output;
  }

  /**
   * Allows the direct injection of the item list
   *
   * @param l the list to make the item list for this object
   */
  public void fromArrayList(ArrayList<ZPEType> l) {
    // Replaces the backing list with l itself, so later changes to l show through this object.
    this.items = l;
  }

  /**
   * Gets the datatype for the items in the list
   *
   * @return the data type for the items in the list
   */
  public byte getDataType() {
    // Returns -1 for an empty list, the shared type when all items agree, and MIXED_TYPE as soon as two
    // types differ.
    byte dataType = -1;

    for (ZPEType o : items) {
      byte type = ZPEHelperFunctions.getDataType(o);

      if (dataType == -1) {
        dataType = type;
      } else if (type != dataType) {
        // mixed types
        return MIXED_TYPE;
      }
    }

    return dataType;
  }

  @Override
  public Iterator<ZPEType> iterator() {
    return items.iterator();
  }

  @Override
  public boolean isEmpty() {
    return this.items.isEmpty();
  }

  @Override
  public Object[] toArray(Object[] a) {
    return this.items.toArray(a);
  }

  @Override
  public boolean add(ZPEType e) {
    return this.items.add(e);
  }

  @Override
  public boolean remove(Object o) {
    return this.items.remove(o);
  }

  /**
   * Removes by raw position; no base-1 adjustment is applied.
   */
  public void removeAt(ZPENumber index) {
    this.items.remove(index.intValue());
  }

  @Override
  public boolean containsAll(Collection c) {
    return this.items.containsAll(c);
  }

  @Override
  public boolean addAll(Collection c) {
    return this.items.addAll(c);
  }

  @Override
  public boolean addAll(int index, Collection c) {
    return this.items.addAll(index, c);
  }

  @Override
  public boolean removeAll(Collection c) {
    return this.items.removeAll(c);
  }

  @Override
  public boolean retainAll(Collection c) {
    return this.items.retainAll(c);
  }

  @Override
  public void clear() {
    this.items.clear();
  }

  @Override
  public ZPEType set(int index, ZPEType element) {
    // Pads with null until index is in range, so set(4, x) on a two-item list adds three nulls and
    // then replaces the fifth slot.
    while (index > items.size() - 1) {
      items.add(null);
    }

    return this.items.set(index, element);
  }

  public Object set(ZPENumber index, ZPEType element) {
    // Same null padding as set(int, ZPEType), keyed by the ZPENumber's int value.
    while (index.intValue() > items.size() - 1) {
      items.add(null);
    }

    return this.items.set(index.intValue(), element);
  }

  @Override
  public ZPEType remove(int index) {
    return this.items.remove(index);
  }

  public int lastIndexOf(ZPEType o) {
    return this.items.lastIndexOf(o);
  }

  public ArrayList<ZPEType> items() {
    // Returns the live backing list, not a copy.
    return items;
  }

  @Override
  public ListIterator listIterator() {
    return this.items.listIterator();
  }

  @Override
  public ListIterator listIterator(int index) {
    return this.items.listIterator(index);
  }

  @Override
  public List subList(int fromIndex, int toIndex) {
    return this.items.subList(fromIndex, toIndex);
  }

  /**
   * Converts through the ZPEArray list constructor, which takes its type from the first item.
   */
  public ZPEList toZPEArray() {
    return new ZPEArray(this);
  }

  @Override
  public Object getIndex(Object e) {
    // Parses e's string form as the index; positions at or past the end give null instead of
    // throwing.
    int i = HelperFunctions.stringToInteger(e.toString());
    if (ZPEInstance.getOptionBase1Property()) {
      i--;
    }

    if (i < items.size()) {
      return items.get(i);
    } else {
      return null;
    }
  }

  public boolean isIdentical(ZPEList l) {
    // Lengths must match, then elements are compared pairwise by position with equals, null
    // padding slots only matching each other.
    if (l.size() != this.size()) {
      return false;
    }

    for (int i = 0; i < this.size(); i++) {
      if (!Objects.equals(l.items.get(i), this.items.get(i))) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean equals(Object o) {
    // Because ZPEArray extends ZPEList, an array and a list with equal items compare equal.
    if (!(o instanceof ZPEList)) {
      return false;
    }

    return this.isIdentical((ZPEList) o);
  }

  @Override
  public int compareTo(Object o) {
    // Returns 0 when the lists are identical, -1 for non-lists, and otherwise orders by text.
    if (!(o instanceof ZPEList)) {
      return -1;
    }

    if (this.isIdentical((ZPEList) o)) {
      return 0;
    }

    return this.toString().compareTo(o.toString());
  }

  static class get_Command {

    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      int index = HelperFunctions.stringToInteger(arguments[0].toString());

      // The word any replaces the parsed index with a random one between 0 and size - 1, moved up
      // by one with base-1 on, as get applies the base-1 option.
      if (arguments[0].toString().equalsIgnoreCase("any") && !((ZPEList) owner).isEmpty()) {
        int maximum = ((ZPEList) owner).size() - 1;
        int minimum = 0;
        index = ZPERandomizer.generate(minimum, maximum);
        if (ZPEInstance.getOptionBase1Property()) {
          index++;
        }
      }
      return ((ZPEList) owner).get(index);

    }
  }

  static class put_Command {

    /**
     * Appends the argument to the end, unlike push, which inserts at position 0.
     */
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      ((ZPEList) owner).items.add(arguments[0]);
      return owner;

    }
  }

  static class push_Command {

    /**
     * Inserts at the front, shifting existing items one place right.
     */
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      ((ZPEList) owner).add(0, arguments[0]);
      return owner;

    }
  }

  static class get_circular_Command {

    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      int index = HelperFunctions.stringToInteger(arguments[0].toString());
      // Wraps the index by the list length, e.g. index 7 on a three-item list reads index 1; the
      // result still goes through get.
      index %= (((ZPEList) owner).size());
      return ((ZPEList) owner).get(index);

    }
  }

  static class sublist_Command {

    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      int low = HelperFunctions.stringToInteger(arguments[0].toString());
      int high = HelperFunctions.stringToInteger(arguments[1].toString());

      ZPEList l = new ZPEList();
      // Collects items low through high inclusive via get.
      for (int i = low; i <= high; i++) {
        l.add(((ZPEList) owner).get(i));
      }
      return l;

    }
  }

  static class remove_Command {

    /**
     * Passes the parsed number straight to remove, with none of get's base-1 or negative-index
     * handling.
     */
    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      ((ZPEList) owner).remove(HelperFunctions.stringToInteger(arguments[0].toString()));
      return owner;

    }
  }

  static class length_Command {

    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      // Counts every slot, including null padding.
      return new ZPENumber(((ZPEList) owner).size());

    }
  }

  static class copy_Command {

    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) {
      // Shallow copy: the new list shares element references.
      return ((ZPEList) owner).createCopy();

    }
  }

  static class map_Command {

    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
      ZPEList newList = new ZPEList();

      ZPEFunction f = FunctionReference.asFunction(arguments[0]);

      int index = 0;
      for (ZPEType o : ((ZPEList) owner).items) {
        // The first parameter receives the item; a second, if declared, receives its zero-based
        // position.
        f.setParameter(f.getParameterNames().get(0), o);
        if (f.getParameterNames().size() > 1) {
          f.setParameter(f.getParameterNames().get(1), new ZPENumber(index++));
        }
        // Whatever the function returns is collected in order, so the result has the same length
        // as the source.
        newList.add(f.run());
      }

      return newList;

    }
  }

  static class filter_Command {

    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
      ZPEList newList = new ZPEList();

      ZPEFunction f = FunctionReference.asFunction(arguments[0]);

      int index = 0;
      for (ZPEType o : ((ZPEList) owner).items) {

        f.setParameter(f.getParameterNames().get(0), o);
        if (f.getParameterNames().size() > 1) {
          f.setParameter(f.getParameterNames().get(1), new ZPENumber(index++));
        }

        ZPEType result = f.run();

        // Only a ZPEBoolean true keeps the item; any other result, including non-boolean values,
        // drops it.
        if (result instanceof ZPEBoolean) {
          if (((ZPEBoolean) result).getValue() == true) {
            newList.add(o);
          }
        }
      }

      return newList;
    }
  }

  static class reduce_Command {

    public static ZPEType MainMethod(ZPEMemberType owner, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt {
      // arguments[1] seeds the accumulator, so an empty list returns it unchanged.
      ZPEType result = arguments[1];

      ZPEFunction f = FunctionReference.asFunction(arguments[0]);

      int index = 0;
      for (ZPEType o : ((ZPEList) owner).items) {

        // Parameters are (accumulator, item, optional index); each run's result becomes the next
        // accumulator.
        f.setParameter(f.getParameterNames().get(0), result);
        f.setParameter(f.getParameterNames().get(1), o);

        if (f.getParameterNames().size() > 2) {
          f.setParameter(f.getParameterNames().get(2), new ZPENumber(index++));
        }

        result = f.run();
      }

      return result;
    }
  }
}
