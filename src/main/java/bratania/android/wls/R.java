package bratania.android.wls;

public final class R {

    private R() { }

    public static final class attr {

        public static int res_f869b0ab__display_name = 0x7f0404d5;
        public static int res_f869b0ab__dx = 0x7f0404d6;
        public static int res_f869b0ab__dy = 0x7f0404d7;
        public static int res_f869b0ab__font = 0x7f0404d8;
        public static int res_f869b0ab__font__style = 0x7f0404d9;
        public static int res_f869b0ab__fonts = 0x7f0404da;
        public static int res_f869b0ab__padding_bottom = 0x7f0404db;
        public static int res_f869b0ab__padding_left = 0x7f0404dc;
        public static int res_f869b0ab__padding_right = 0x7f0404dd;
        public static int res_f869b0ab__padding_top = 0x7f0404de;
        public static int res_f869b0ab__uri = 0x7f0404df;

        private attr() { }

    }

    public static final class bool {

        public static int res_f869b0ab__apis__10_plus = 0x7f050029;
        public static int res_f869b0ab__apis__11_plus = 0x7f05002a;
        public static int res_f869b0ab__apis__12_plus = 0x7f05002b;
        public static int res_f869b0ab__apis__13_plus = 0x7f05002c;
        public static int res_f869b0ab__apis__14_plus = 0x7f05002d;
        public static int res_f869b0ab__apis__15_plus = 0x7f05002e;
        public static int res_f869b0ab__apis__16_plus = 0x7f05002f;
        public static int res_f869b0ab__apis__17_plus = 0x7f050030;
        public static int res_f869b0ab__apis__18_plus = 0x7f050031;
        public static int res_f869b0ab__apis__19_plus = 0x7f050032;
        public static int res_f869b0ab__apis__20_plus = 0x7f050033;
        public static int res_f869b0ab__apis__21_plus = 0x7f050034;
        public static int res_f869b0ab__apis__22_plus = 0x7f050035;
        public static int res_f869b0ab__apis__23_plus = 0x7f050036;
        public static int res_f869b0ab__apis__24_plus = 0x7f050037;
        public static int res_f869b0ab__apis__25_plus = 0x7f050038;
        public static int res_f869b0ab__apis__26_plus = 0x7f050039;
        public static int res_f869b0ab__apis__27_plus = 0x7f05003a;
        public static int res_f869b0ab__apis__28_plus = 0x7f05003b;
        public static int res_f869b0ab__apis__29_plus = 0x7f05003c;
        public static int res_f869b0ab__apis__30_plus = 0x7f05003d;
        public static int res_f869b0ab__apis__4_plus = 0x7f05003e;
        public static int res_f869b0ab__apis__5_plus = 0x7f05003f;
        public static int res_f869b0ab__apis__6_plus = 0x7f050040;
        public static int res_f869b0ab__apis__7_plus = 0x7f050041;
        public static int res_f869b0ab__apis__8_plus = 0x7f050042;
        public static int res_f869b0ab__apis__9_plus = 0x7f050043;
        public static int res_f869b0ab__apis__less_than_10 = 0x7f050044;
        public static int res_f869b0ab__apis__less_than_11 = 0x7f050045;
        public static int res_f869b0ab__apis__less_than_12 = 0x7f050046;
        public static int res_f869b0ab__apis__less_than_13 = 0x7f050047;
        public static int res_f869b0ab__apis__less_than_14 = 0x7f050048;
        public static int res_f869b0ab__apis__less_than_15 = 0x7f050049;
        public static int res_f869b0ab__apis__less_than_16 = 0x7f05004a;
        public static int res_f869b0ab__apis__less_than_17 = 0x7f05004b;
        public static int res_f869b0ab__apis__less_than_18 = 0x7f05004c;
        public static int res_f869b0ab__apis__less_than_19 = 0x7f05004d;
        public static int res_f869b0ab__apis__less_than_20 = 0x7f05004e;
        public static int res_f869b0ab__apis__less_than_21 = 0x7f05004f;
        public static int res_f869b0ab__apis__less_than_22 = 0x7f050050;
        public static int res_f869b0ab__apis__less_than_23 = 0x7f050051;
        public static int res_f869b0ab__apis__less_than_24 = 0x7f050052;
        public static int res_f869b0ab__apis__less_than_25 = 0x7f050053;
        public static int res_f869b0ab__apis__less_than_26 = 0x7f050054;
        public static int res_f869b0ab__apis__less_than_27 = 0x7f050055;
        public static int res_f869b0ab__apis__less_than_28 = 0x7f050056;
        public static int res_f869b0ab__apis__less_than_29 = 0x7f050057;
        public static int res_f869b0ab__apis__less_than_30 = 0x7f050058;
        public static int res_f869b0ab__apis__less_than_4 = 0x7f050059;
        public static int res_f869b0ab__apis__less_than_5 = 0x7f05005a;
        public static int res_f869b0ab__apis__less_than_6 = 0x7f05005b;
        public static int res_f869b0ab__apis__less_than_7 = 0x7f05005c;
        public static int res_f869b0ab__apis__less_than_8 = 0x7f05005d;
        public static int res_f869b0ab__apis__less_than_9 = 0x7f05005e;

        private bool() { }

    }

    public static final class dimen {

        public static int res_f869b0ab__action_icon__size = 0x7f07043e;
        public static int res_f869b0ab__app_widget__margin = 0x7f07043f;
        public static int res_f869b0ab__app_widget__min_width_1_cell = 0x7f070440;
        public static int res_f869b0ab__app_widget__min_width_1p5_cells = 0x7f070441;
        public static int res_f869b0ab__app_widget__min_width_2_cells = 0x7f070442;
        public static int res_f869b0ab__app_widget__min_width_2p5_cells = 0x7f070443;
        public static int res_f869b0ab__app_widget__min_width_3_cells = 0x7f070444;
        public static int res_f869b0ab__app_widget__min_width_3p5_cells = 0x7f070445;
        public static int res_f869b0ab__app_widget__min_width_4_cells = 0x7f070446;
        public static int res_f869b0ab__app_widget__min_width_5_cells = 0x7f070447;
        public static int res_f869b0ab__app_widget__min_width_6_cells = 0x7f070448;
        public static int res_f869b0ab__text_size__small = 0x7f070449;

        private dimen() { }

    }

    public static final class integer {

        public static int res_f869b0ab__menu_order__max = 0x7f0b0063;

        private integer() { }

    }

    public static final class style {

        public static int Res_F869B0AB__BaseThemeHelper_Translucent_NoActionBar = 0x7f1401d7;
        public static int Res_F869B0AB__BaseTheme_Translucent_NoActionBar = 0x7f1401d8;
        public static int Res_F869B0AB__Theme_Translucent_NoActionBar = 0x7f1401d9;

        private style() { }

    }

    public static final class styleable {

        public static int[] Res_f869b0ab_Font = {
                0x7f0404d5,
                0x7f0404d6,
                0x7f0404d7,
                0x7f0404d9,
                0x7f0404db,
                0x7f0404dc,
                0x7f0404dd,
                0x7f0404de,
                0x7f0404df
        };

        public static int Res_f869b0ab_Font_res_f869b0ab__display_name = 0;

        public static int Res_f869b0ab_Font_res_f869b0ab__dx = 1;
        public static int Res_f869b0ab_Font_res_f869b0ab__dy = 2;
        public static int Res_f869b0ab_Font_res_f869b0ab__font__style = 3;
        public static int Res_f869b0ab_Font_res_f869b0ab__padding_bottom = 4;
        public static int Res_f869b0ab_Font_res_f869b0ab__padding_left = 5;
        public static int Res_f869b0ab_Font_res_f869b0ab__padding_right = 6;
        public static int Res_f869b0ab_Font_res_f869b0ab__padding_top = 7;
        public static int Res_f869b0ab_Font_res_f869b0ab__uri = 8;


        private styleable() { }

    }

}
