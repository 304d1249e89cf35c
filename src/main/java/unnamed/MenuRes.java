/*
 * Holds two named int constants, 0x7f0b0000 and 0x7f0b0001.
 */
package unnamed;

public final class MenuRes {
    public static final int edit_menu=0x7f0b0000;
    public static final int find_menu=0x7f0b0001;
}
