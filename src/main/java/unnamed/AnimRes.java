/*
 * Holds fourteen named int constants with values from 0x7f040000 to 0x7f04000d, one per name,
 * rising by one in declaration order. The 0x7f04 upper half sets them apart from the other
 * constant classes here.
 */
package unnamed;

public final class AnimRes {
    public static final int alpha=0x7f040000;
    public static final int in_from_left=0x7f040001;
    public static final int left_to_rigth=0x7f040002;
    public static final int out_to_right=0x7f040003;
    public static final int popup_enter=0x7f040004;
    public static final int popup_exit=0x7f040005;
    public static final int push_left_in=0x7f040006;
    public static final int push_left_out=0x7f040007;
    public static final int push_right_in=0x7f040008;
    public static final int push_right_out=0x7f040009;
    public static final int rigth_to_left=0x7f04000a;
    public static final int spinner=0x7f04000b;
    public static final int zoom_enter=0x7f04000c;
    public static final int zoom_exit=0x7f04000d;
}
