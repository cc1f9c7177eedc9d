package com.splunk.df.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The closest prime as SparkDistributedDataset.closestPrimeNumber and the tool use it: the smallest prime at or above n. */
public class PrimeUtilsTest {

	@Test
	public void closestPrimeIsTheSmallestPrimeAtOrAboveN() {
		for (int n = 2; n <= 500; n++) {
			int prime = n;
			// A prime n gives n itself: 7 gives 7, 8 gives 11.
			while (!isPrime(prime)) {
				prime++;
			}
			assertEquals("n=" + n, prime, new PrimeUtils().getClosestPrime(n));
		}
	}

	private static boolean isPrime(int x) {
		// Trial division up to the square root, only called with x >= 2.
		for (int d = 2; d * d <= x; d++) {
			if (x % d == 0) {
				return false;
			}
		}
		return true;
	}
}
