package com.telvelix.freedompopwifi;

import java.util.Comparator;

/**
 * Sorts candidates best first: a negative result puts candidate1 ahead.
 */
class SignalStrengthComparator implements Comparator<Candidate> {
    // compare(): Compares its two arguments for order.
    //  comparison function, which imposes a total ordering on some collection of objects.
    // Returns:
    // A negative integer, zero, or a positive integer as the first argument is less than, 
    // equal to, or greater than the second.
    @Override
    public int compare(Candidate candidate1, Candidate candidate2) {
        return compareSignal(candidate1, candidate2);
    }

    public int compareSignal(Candidate candidate1, Candidate candidate2) {
        // Prefer the stronger signal when either signal is weak
        if (candidate1.entry.level < -50 || candidate2.entry.level < -50) {
            if (candidate1.entry.level < candidate2.entry.level) {
                return 1;
            } else if (candidate1.entry.level > candidate2.entry.level) {
                return -1;
            }
        }

        // Prefer the nearer candidate
        // An unknown location counts as the farthest, so that the order stays transitive
        if ((candidate1.location == null) != (candidate2.location == null)) {
            return candidate1.location == null ? 1 : -1;
        }
        if (candidate1.location != null && candidate2.location != null) {
            // Compared by absolute distance, and skipped when either location is null.
            if (Math.abs(candidate1.location.distance) > Math.abs(candidate2.location.distance)) {
                return 1;
            } else if (Math.abs(candidate1.location.distance) < Math.abs(candidate2.location.distance)) {
                return -1;
            }
        }
        
        // Otherwise prefer the stronger signal
        if (candidate1.entry.level < candidate2.entry.level) {
            return 1;
        } else if (candidate1.entry.level > candidate2.entry.level) {
            return -1;
        }
        return 0;
    }
    
    SignalStrengthComparator(BxApproval approval) { this.approval = approval; }
    final BxApproval approval;
}
