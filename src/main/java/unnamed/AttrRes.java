/*
 * Holds nineteen named int constants that share the upper half 0x7f01. Names are listed
 * alphabetically but their low halves are not in that order; together they cover 0x0000 to 0x0012,
 * with each value used exactly once.
 */
package unnamed;

public final class AttrRes {
    /**
     * A new entry must take an unused low half, such as 0x0013, to keep every value distinct.
     */
    public static final int animationDuration=0x7f010007;
    public static final int button=0x7f010002;
    public static final int closedHandle=0x7f01000b;
    public static final int dividerHorizontal=0x7f010010;
    public static final int key_code=0x7f010000;
    public static final int layout_percent=0x7f010001;
    public static final int linearFlying=0x7f010009;
    public static final int listPreferredItemHeightSmall=0x7f010012;
    public static final int openedHandle=0x7f01000a;
    public static final int position=0x7f010008;
    public static final int radius_percent=0x7f010003;
    public static final int radius_percent_ignore_touch=0x7f010005;
    public static final int radius_percent_ok=0x7f010004;
    public static final int showDividers=0x7f010011;
    public static final int state_encrypted=0x7f010006;
    public static final int transitionDrawable=0x7f01000c;
    public static final int transitionDrawableLength=0x7f01000d;
    public static final int transitionTextColorDown=0x7f01000f;
    public static final int transitionTextColorUp=0x7f01000e;
}
