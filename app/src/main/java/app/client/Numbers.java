/*
 * Returns the sign of a long as -1, 0 or 1; for example, -7 gives -1.
 */
package app.client;

public class Numbers {
    public static int signum(final long n) {
        return n>0 ?1 :(n==0 ?0 :-1);
    }
}
