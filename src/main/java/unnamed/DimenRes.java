/*
 * Holds twenty-four named int constants with values 0x7f080000 through 0x7f080017, each used once.
 * Every name ending in _w has an even low half, and its _h partner has the next odd one. For
 * example, loop_button_w is 0x0002 and loop_button_h is 0x0003, so each pair sits on adjacent
 * values.
 */
package unnamed;

public final class DimenRes {
    public static final int activity_horizontal_margin=0x7f080000;
    public static final int activity_vertical_margin=0x7f080001;
    public static final int ffwd_button_h=0x7f08000f;
    public static final int ffwd_button_w=0x7f08000e;
    public static final int loop_button_h=0x7f080003;
    public static final int loop_button_w=0x7f080002;
    public static final int loop_one_button_h=0x7f080005;
    public static final int loop_one_button_w=0x7f080004;
    public static final int next_button_h=0x7f080011;
    public static final int next_button_w=0x7f080010;
    public static final int pause_button_h=0x7f08000d;
    public static final int pause_button_w=0x7f08000c;
    public static final int play_button_h=0x7f08000b;
    public static final int play_button_w=0x7f08000a;
    public static final int prev_button_h=0x7f080007;
    public static final int prev_button_w=0x7f080006;
    public static final int quit_button_h=0x7f080013;
    public static final int quit_button_w=0x7f080012;
    public static final int random_button_h=0x7f080015;
    public static final int random_button_w=0x7f080014;
    public static final int rew_button_h=0x7f080009;
    public static final int rew_button_w=0x7f080008;
    /**
     * soft_dpad and soft_dpad_button take the last two values, 0x0016 and 0x0017, and have no
     * _w/_h partner.
     */
    public static final int soft_dpad=0x7f080016;
    public static final int soft_dpad_button=0x7f080017;
}
