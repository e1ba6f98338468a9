package com.example.vistaplayer;

public final class R {

    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f06002b;
        public static int colorPrimary = 0x7f06002c;
        public static int colorPrimaryDark = 0x7f06002d;

        private color() {}
    }

    public static final class id {
        public static int assign_button = 0x7f0a0041;
        public static int assign_playlist_button = 0x7f0a0042;
        public static int autoplay_text = 0x7f0a0044;
        public static int back_button = 0x7f0a0045;
        public static int loading_container = 0x7f0a00b0;
        public static int loading_indicator = 0x7f0a00b1;
        public static int play_now_button = 0x7f0a00c4;
        public static int player_container = 0x7f0a00c5;
        public static int player_root_container = 0x7f0a00c6;
        public static int player_view = 0x7f0a00c7;
        public static int qr_code_view = 0x7f0a00ce;
        public static int qr_code_view_welcome = 0x7f0a00cf;
        public static int qr_container = 0x7f0a00d0;
        public static int qr_instructions = 0x7f0a00d1;
        public static int retry_button = 0x7f0a00d5;
        public static int root_container = 0x7f0a00d8;
        public static int settings_button = 0x7f0a00ed;
        public static int settings_container = 0x7f0a00ee;
        public static int sync_icon = 0x7f0a0100;
        public static int title_text = 0x7f0a0118;
        public static int version_text = 0x7f0a0124;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int activity_player = 0x7f0d001d;
        public static int activity_settings = 0x7f0d001e;
        public static int activity_welcome = 0x7f0d001f;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;

        private mipmap() {}
    }

    public static final class raw {
        public static int logo = 0x7f100000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f120005;
        public static int PreferenceThemeOverlay_Custom = 0x7f1200ed;
        public static int Theme_VistaPlayer = 0x7f120154;

        private style() {}
    }

    public static final class xml {
        public static int preference_assign_button = 0x7f140000;
        public static int preference_play_now_button = 0x7f140001;
        public static int preferences_welcome = 0x7f140002;

        private xml() {}
    }
}
