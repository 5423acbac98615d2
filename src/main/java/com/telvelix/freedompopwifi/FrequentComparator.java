package com.telvelix.freedompopwifi;

import java.util.Comparator;

/**
 * Sort frequent networks for connection
 */
class FrequentComparator implements Comparator {
	
	final FrequentNetworks owner;

	FrequentComparator(FrequentNetworks owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return (compareFrequents((FrequentEntry)o1, (FrequentEntry)o2));
	}
	
	/**
	 * Compare two entries for sorting, higher counts and then higher signal first
	 * @param first First object
	 * @param second Second object
	 * @return Comparison result
	 */
	public int compareFrequents(FrequentEntry first, FrequentEntry second) {
		// Descending order: a count of 10 sorts before 5; with equal counts, -50 dBm sorts before
		// -70; returns 0 only when both count and rssi are equal.
		int result = -1;
		
		if (first.counts.count <= second.counts.count) {
			if (first.counts.count < second.counts.count)
				result = 1;
			else {
				if (first.rssi <= second.rssi) {
					if (first.rssi < second.rssi)
						result = 1;
					else
						result = 0;
				} 
			}
		} 
		
		return result;
	}
};
