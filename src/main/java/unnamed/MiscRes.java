/*
 * Holds one named int constant, the only 0x7f05 value.
 */
package unnamed;

public final class MiscRes {
        public static final int update=0x7f050000;
}
