/*
 * Adds two boxed numbers: kind 0 treats both operands as Integer and any other kind as Double, so
 * other types throw ClassCastException and null throws NullPointerException.
 */
package app.ui;

import java.util.function.BiFunction;

public final class SumOperator implements BiFunction {
  public final int kind;

  public SumOperator(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object apply(Object left, Object right) {
    switch (this.kind) {
      case 0:
        int leftValue = ((Integer) left).intValue();
        int rightValue = ((Integer) right).intValue();
        // Overflow wraps, for example MAX_VALUE + 1 gives MIN_VALUE.
        return Integer.valueOf(Integer.sum(leftValue, rightValue));
      default:
        return Double.valueOf(Double.sum(((Double) left).doubleValue(), ((Double) right).doubleValue()));
    }
  }
}
