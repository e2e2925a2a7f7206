package com.zaldedor.james.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131951645;
        public static int expo_system_ui_user_interface_style = 2131951795;
        public static int react_native_dev_server_ip = 2131951951;
        public static int share_into_scheme = 2131951958;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017791;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_horizon = 2131230839;
        public static int assets_icons_activity = 2131230840;
        public static int assets_icons_arrowleft = 2131230841;
        public static int assets_icons_bell = 2131230842;
        public static int assets_icons_bookopen = 2131230843;
        public static int assets_icons_calendardays = 2131230844;
        public static int assets_icons_chevronright = 2131230845;
        public static int assets_icons_circlecheck = 2131230846;
        public static int assets_icons_circleplus = 2131230847;
        public static int assets_icons_clock3 = 2131230848;
        public static int assets_icons_flag = 2131230849;
        public static int assets_icons_folder = 2131230850;
        public static int assets_icons_house = 2131230851;
        public static int assets_icons_layoutgrid = 2131230852;
        public static int assets_icons_listchecks = 2131230853;
        public static int assets_icons_mic = 2131230854;
        public static int assets_icons_paperclip = 2131230855;
        public static int assets_icons_receipttext = 2131230856;
        public static int assets_icons_repeat2 = 2131230857;
        public static int assets_icons_scanline = 2131230858;
        public static int assets_icons_send = 2131230859;
        public static int assets_icons_shoppingbasket = 2131230860;
        public static int assets_icons_slidershorizontal = 2131230861;
        public static int assets_icons_sparkles = 2131230862;
        public static int assets_icons_target = 2131230863;
        public static int assets_icons_userround = 2131230864;
        public static int assets_icons_utensils = 2131230865;
        public static int assets_icons_wallet = 2131230866;
        public static int assets_james = 2131230867;
        public static int ic_launcher_background = 2131231002;
        public static int splashscreen_logo = 2131231169;
        public static int rn_edit_text_material = 2131231168;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131427400;
    }

    public static final class color {
        private color() {}

        public static int colorPrimary = 2131099702;
        public static int iconBackground = 2131099774;
        public static int splashscreen_background = 2131100617;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 2131886081;
    }
}
