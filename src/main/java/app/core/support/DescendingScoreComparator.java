/*
 * Sorts objects by their a0_2 score, highest first: compare subtracts the first argument's score
 * from the second's, so scores 3 and 7 return 4.
 */
package app.core.support;

import java.util.Comparator;

public final class DescendingScoreComparator implements Comparator {
    public final a0_2 scorer;

    public DescendingScoreComparator(a0_2 scorer) {
        this.scorer = scorer;
    }

    @Override 
    public final int compare(Object obj, Object obj2) {
        a0_2 scorer = this.scorer;
        return scorer.f(obj2) - scorer.f(obj);
    }
}
