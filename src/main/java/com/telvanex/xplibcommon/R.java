package com.telvanex.xplibcommon;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int black = 0x7f050022;

    public static final int purple_200 = 0x7f050252;

    public static final int purple_500 = 0x7f050253;

    public static final int purple_700 = 0x7f050254;

    public static final int teal_200 = 0x7f050266;

    public static final int teal_700 = 0x7f050267;

    public static final int white = 0x7f05026e;

    public static final int xp_clear = 0x7f05026f;

    public static final int xp_gray = 0x7f050270;

    public static final int xp_green = 0x7f050271;

    public static final int xp_process = 0x7f050272;

    public static final int xp_process_bg = 0x7f050273;

    public static final int xp_red = 0x7f050274;
  }

  public static final class drawable {
    private drawable() {}

    public static final int button_left_gray_selected = 0x7f070060;

    public static final int button_left_gray_unselected = 0x7f070061;

    public static final int button_right_gray_selected = 0x7f070062;

    public static final int button_right_gray_unselected = 0x7f070063;

    public static final int check_false = 0x7f070064;

    public static final int check_true = 0x7f070065;

    public static final int selector_button_left_gray = 0x7f0700bc;

    public static final int selector_button_right_gray = 0x7f0700bd;

    public static final int selector_seekbar_bg = 0x7f0700be;

    public static final int selector_switch_thumb = 0x7f0700bf;

    public static final int selector_switch_track = 0x7f0700c0;

    public static final int shape_radius_all = 0x7f0700c4;

    public static final int shape_radius_left = 0x7f0700c5;

    public static final int shape_radius_left_green = 0x7f0700c6;

    public static final int shape_radius_right = 0x7f0700c7;

    public static final int shape_radius_right_red = 0x7f0700c8;

    public static final int shape_seekbar = 0x7f0700c9;

    public static final int shape_seekbar_thumb = 0x7f0700ca;

    public static final int shape_switch_thumb_false = 0x7f0700cb;

    public static final int shape_switch_thumb_true = 0x7f0700cc;

    public static final int shape_switch_track_false = 0x7f0700cd;

    public static final int shape_switch_track_true = 0x7f0700ce;

    public static final int xp_checkbox = 0x7f0700d5;

    public static final int xp_process = 0x7f0700d6;
  }

  public static final class font {
    private font() {}

    public static final int baijamjuree = 0x7f080000;
  }

  public static final class id {
    private id() {}

    public static final int logo_layout = 0x7f090116;

    public static final int title_back = 0x7f0901f0;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main = 0x7f0c001e;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f10001c;
  }

  public static final class style {
    private style() {}

    public static final int CustomProgressbar = 0x7f110116;

    public static final int xp_style_button_all = 0x7f110405;

    public static final int xp_style_button_left = 0x7f110406;

    public static final int xp_style_button_right = 0x7f110407;
  }
}
