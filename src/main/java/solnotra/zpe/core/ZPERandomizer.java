package solnotra.zpe.core;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random numbers.
 */
public class ZPERandomizer {
	/**
	 * @return a random whole number from minimum to maximum, both included
	 */
	public static int generate(int minimum, int maximum) {
		return ThreadLocalRandom.current().nextInt(minimum, maximum + 1);
	}
}
