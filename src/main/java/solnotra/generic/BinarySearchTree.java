package solnotra.generic;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * A map kept as a balanced binary search tree, so its keys come out in order.
 */
public class BinarySearchTree<K extends Comparable<K>, V> extends TreeMap<K, V> {
	private static final long serialVersionUID = -4766101582155577463L;

	public boolean contains(K key) {
		return containsKey(key);
	}

	public HashMap<K, V> toHashMap() {
		return new HashMap<>(this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public BinarySearchTree<K, V> clone() {
		return (BinarySearchTree<K, V>) super.clone();
	}
}
