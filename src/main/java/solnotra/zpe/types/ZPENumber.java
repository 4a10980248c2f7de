package solnotra.zpe.types;

import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The number type. Every number is held as a double; whole numbers print without a decimal
 * point. Numbers are mutable, so reading a variable gives a copy (copyOfMe).
 */
public class ZPENumber extends ZPEMemberType implements Serializable, Comparable<ZPENumber> {
	private static final long serialVersionUID = 4012931845530316720L;

	private double value;

	public ZPENumber(double value) {
		this.value = value;
	}

	public ZPENumber(Number value) {
		this.value = value.doubleValue();
	}

	@Override
	public ZPEType copyOfMe() {
		return new ZPENumber(value);
	}

	public double doubleValue() {
		return value;
	}

	public int intValue() {
		return (int) value;
	}

	public double currentValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public void increment(double amount) {
		value += amount;
	}

	public void increment(ZPENumber amount) {
		value += amount.value;
	}

	public void decrement(double amount) {
		value -= amount;
	}

	public void decrement(ZPENumber amount) {
		value -= amount.value;
	}

	/**
	 * @return a new number with the opposite sign; this one is unchanged
	 */
	public ZPENumber negate() {
		return new ZPENumber(-value);
	}

	@Override
	public String toString() {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return Double.toString(value);
		}
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ZPENumber && ((ZPENumber) o).value == value;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(value);
	}

	@Override
	public int compareTo(ZPENumber o) {
		return Double.compare(value, o.value);
	}
}
