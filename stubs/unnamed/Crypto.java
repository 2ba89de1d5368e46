package unnamed;

/**
 * Stand-in for the SMS billing sender; billing is not rebuilt. It sends nothing and answers 2
 * (failed, unpaid). Only a test's own call may set answer to 0 (sent).
 */
public final class Crypto {
    static byte answer = 2;

    /**
     * 0 sent, 1 cancelled by the user, 2 failed.
     */
    public static byte check(String destination, String text) {
        return answer;
    }
}
