/*
 * Turns a numeric failure reason into a short label for logs. Codes 1 to 5 have fixed names, and
 * any other code, including 0 or a negative one, prints as "reason" followed by its number.
 */
package c0;

/** Log names of the player's failure reasons (CodedIOException codes and PlayerController.showError). */
public final class FailureReasons {
    public static String name(int reason) {
        switch (reason) {
            case 1: return "network";
            case 2: return "expired";
            case 3: return "unavailable";
            case 4: return "protected";
            case 5: return "format";
            default: return "reason " + reason;
        }
    }
}
