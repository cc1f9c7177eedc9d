/*
 * Finds the smallest prime at or above a number by collecting primes below twice that number, one
 * chunk at a time, and then searching them. getClosestPrime covers 2 to 2n-1 in ascending chunks
 * about sqrt(2n) wide. The first chunk is sieved directly, and each later chunk is filtered
 * against every prime already collected, so the chunks must come in order. closest then
 * binary-searches the sorted list.
 */
package com.splunk.df.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class PrimeUtils {
	final static Logger logger = Logger.getLogger(PrimeUtils.class);
	/**
	 * Kept in ascending order by sieve and getPrimes and never cleared; main builds a new instance
	 * for each number.
	 */
	private List<Integer> _primes = new ArrayList<Integer>();

	public int getClosestPrime(int num) {
		// For n=10, range is 4 and end is 20, giving chunks 2-5, 6-9, 10-13, 14-17 and 18-19; for
		// n of 0 or 1 no chunk runs.
		int range = (int) Math.floor(Math.sqrt(num * 2.0));

		int end = num * 2;
		for (int i = 2; i < end; i += range) {
			getPrimes(i, (i + range) > end ? end : (i + range));
		}

		return closest(num);
	}

	/**
	 * Yields start through end-1, so consecutive chunks neither overlap nor skip a value.
	 */
	private static List<Integer> rangeClosed(int start, int end) {
		List<Integer> list = new LinkedList<Integer>();
		for (int i = start; i < end; i++) {
			list.add(i);
		}
		return list;
	}

	/**
	 * Only called while _primes is empty, which is the chunk starting at 2, so index k holds k+2
	 * and the slot step places past a prime holds its double; multiples are set to null.
	 */
	private void sieve(int start, int end) {
		List<Integer> p = rangeClosed(start, end);
		int range = end - start;

		int s;
		int idx = 0;
		int step;
		for (step = p.get(idx); (step * step) < end; step = p.get(s)) {
			for (int i = idx + step; i < range; i += step) {
				if (p.get(i) != null) {
					p.set(i, null);
				}
			}
			// move to next index to clear out divisibles
			s = idx + 1;
			if (s >= range) {
				break;
			}

			// Move to the next prime number
			while (s < range && p.get(s) == null) {
				s++;
			}

			// Set new position
			idx = s;
		}

		for (int i = 0; i < p.size(); i++) {
			if (p.get(i) != null) {
				_primes.add(p.get(i));
			}
		}
	}

	private void getPrimes(int start, int end) {
		if (_primes.isEmpty()) {
			sieve(start, end);
			return;
		}

		List<Integer> np = rangeClosed(start, end);
		int range = end - start;
		// For each known prime, scan to its first multiple, then clear every prime-th slot; for
		// chunk 6-9 with primes 2, 3 and 5, the 2 clears 6 and 8 and the 3 clears 9, leaving 7.
		for (int p = 0; p < _primes.size(); p++) {
			boolean found = false;
			for (int i = 0; i < range;) {
				if (!found && np.get(i) == null) {
					i++;
				} else if (found || (np.get(i) % _primes.get(p) == 0)) {
					found = true;
					np.set(i, null);
					i += _primes.get(p);
				} else {
					i++;
				}
			}
		}
		for (int i = 0; i < np.size(); i++) {
			if (np.get(i) != null) {
				_primes.add(np.get(i));
			}
		}
	}

	private int closest(int num) {
		int start = 0;
		int end = _primes.size() - 1;
		int mid = 0;

		while (start <= end) {
			mid = (start + end) / 2;
			if (num == _primes.get(mid)) {
				return _primes.get(mid);
			}

			if (num < _primes.get(mid)) {
				end = mid - 1;
			} else {
				start = mid + 1;
			}
		}

		// After a miss, mid can sit just below num, so step up to the first larger prime, e.g. 11
		// for 10; with no such prime, as for 0 or 1, num is returned.
		while (mid < _primes.size() && _primes.get(mid) < num) {
			mid++;
		}

		if (mid >= _primes.size()) {
			return num;
		}

		return _primes.get(mid);
	}

	private void dump() {
		logger.debug("Primes: " + _primes.toString());
	}

	private static void printUsage(Options opts) {
		Iterator<?> oi = (Iterator<?>) opts.getOptions().iterator();
		logger.error("Option details: ");
		while (oi.hasNext()) {
			Option opt = (Option) oi.next();
			logger.error(opt.getOpt() + ": " + opt.getDescription());
		}
	}

	public static void main(String[] args) {
		CommandLineParser parser = new PosixParser();
		Options opts = new Options();
		opts.addOption("n", true, "Input whose closest prime needs to be found");
		int num = 0;

		try {
			CommandLine cl = parser.parse(opts, args);
			if (!cl.hasOption("n")) {
				printUsage(opts);
				return;
			}
			num = Integer.valueOf(cl.getOptionValue("n")).intValue();
		} catch (Exception e) {
			// A missing number or a parse failure only logs, leaving num at 0.
			logger.error(e);
		}

		PrimeUtils closestPrime = new PrimeUtils();
		logger.info("Closest prime of " + num + " is " + closestPrime.getClosestPrime(num));

		Random rand = new Random();
		for (int i = 0; i < 20; i++) {
			num = rand.nextInt(500);
			PrimeUtils cp = new PrimeUtils();
			logger.debug("Closest prime of " + num + " is " + cp.getClosestPrime(num));
		}
	}
}
