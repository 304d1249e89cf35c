/*
 * Holds forty-five named int constants whose values rise by one in name order, from about at
 * 0x7f030000 to upload at 0x7f03002c. The 0x7f03 upper half keeps them apart from the constants in
 * the other classes here, which use 0x7f01, 0x7f04, 0x7f05, 0x7f07, 0x7f08 and 0x7f0b.
 */
package unnamed;

public final class LayoutRes {
    public static final int about=0x7f030000;
    public static final int activity_main=0x7f030001;
    public static final int appitem=0x7f030002;
    public static final int auto_connect_wifi=0x7f030003;
    public static final int bottom_bar=0x7f030004;
    /**
     * Name order is plain character order, where an underscore sorts before any lowercase letter,
     * so box_item (0x0005) precedes boxlist (0x0006).
     */
    public static final int box_item=0x7f030005;
    public static final int boxlist=0x7f030006;
    public static final int browser_add_bookmark_content=0x7f030007;
    public static final int copy=0x7f030008;
    public static final int device_info=0x7f030009;
    public static final int device_list_item_layout=0x7f03000a;
    public static final int file_item=0x7f03000b;
    public static final int fragment_online=0x7f03000c;
    public static final int fragment_online_item=0x7f03000d;
    public static final int gridview=0x7f03000e;
    public static final int imagesort_item=0x7f03000f;
    public static final int imageview=0x7f030010;
    public static final int keyboard=0x7f030011;
    public static final int listitem=0x7f030012;
    public static final int mouse=0x7f030013;
    public static final int mouse_fragment=0x7f030014;
    public static final int mouse_seekbar=0x7f030015;
    public static final int notifycation_layout=0x7f030016;
    public static final int pen=0x7f030017;
    public static final int play_item=0x7f030018;
    public static final int progress_hud=0x7f030019;
    public static final int push_fragment=0x7f03001a;
    public static final int remote_fragment=0x7f03001b;
    public static final int remoteplayer=0x7f03001c;
    public static final int remoteplayer_video=0x7f03001d;
    public static final int sensor_layout=0x7f03001e;
    public static final int settings=0x7f03001f;
    public static final int shortcuts=0x7f030020;
    /**
     * shortcuts_item and shortcuts_item_color hold consecutive values, 0x0021 and 0x0022, but they
     * are independent constants.
     */
    public static final int shortcuts_item=0x7f030021;
    public static final int shortcuts_item_color=0x7f030022;
    public static final int slide_layout=0x7f030023;
    public static final int slider_value_layout=0x7f030024;
    public static final int softupdate_progress=0x7f030025;
    public static final int subview_shortcut_list=0x7f030026;
    public static final int subview_slidepad=0x7f030027;
    public static final int subview_touchpad=0x7f030028;
    public static final int svprogress=0x7f030029;
    public static final int svprogresshud=0x7f03002a;
    public static final int top_bar=0x7f03002b;
    /**
     * This is the highest value in use. A name sorting after upload would take 0x7f03002d, while a
     * name inserted earlier would break the one-step rise unless every later value shifted up.
     */
    public static final int upload=0x7f03002c;
}
