/*
 * Holds twenty-two named int constants in the 0x7f07 range, one distinct value each from
 * 0x7f070000 to 0x7f070015. Names are in alphabetical order, so neighbouring names need not have
 * neighbouring values: bg_topmenubar (0x0000) sits between bg_remote_main (0x0008) and black
 * (0x000a).
 */
package unnamed;

public final class ColorRes {
    public static final int background=0x7f070006;
    public static final int bg_bottom=0x7f070007;
    public static final int bg_remote_main=0x7f070008;
    public static final int bg_topmenubar=0x7f070000;
    public static final int black=0x7f07000a;
    public static final int bottomtext_selectot=0x7f07000c;
    public static final int btcolor=0x7f07000d;
    public static final int btcolor2=0x7f07000e;
    public static final int btom_backcolor=0x7f070001;
    public static final int close_selector=0x7f07000f;
    public static final int devicelist_tv=0x7f070009;
    public static final int divider=0x7f070005;
    public static final int divider1=0x7f070004;
    public static final int gray=0x7f070003;
    public static final int menu_text_selector=0x7f070010;
    public static final int menutext_selector=0x7f070011;
    public static final int red=0x7f07000b;
    public static final int refresh_selector=0x7f070012;
    public static final int text_color=0x7f070013;
    public static final int textcolor_selector=0x7f070014;
    public static final int toptext_selector=0x7f070015;
    /**
     * white takes 0x0002, a low value even though it is listed last.
     */
    public static final int white=0x7f070002;
}
