package com.melnorel.tv;

/** Recursos specificos da distribuicao LFX. */
public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int lfx_launcher = 0x7f0b0000;
        private mipmap() {
        }
    }

    public static final class drawable {
        public static int lfx_brand_logo = 0x7f06006d;
        public static int lfx_full_brand = 0x7f06006e;
        public static int lfx_login_cinema = 0x7f06006f;
        public static int lfx_login_series = 0x7f060070;
        public static int lfx_login_stadium = 0x7f060071;
        public static int lfx_media_logo_transparent = 0x7f060072;
        public static int lfx_media_splash = 0x7f060073;
        public static int lfx_media_wordmark = 0x7f060074;
        public static int lfx_nav_movies = 0x7f060075;
        public static int lfx_nav_series = 0x7f060076;
        public static int lfx_nav_settings = 0x7f060077;
        public static int lfx_nav_sports = 0x7f060078;
        public static int lfx_nav_tv = 0x7f060079;
        public static int sport_all = 0x7f060087;
        public static int sport_american_football = 0x7f060088;
        public static int sport_baseball = 0x7f060089;
        public static int sport_basketball = 0x7f06008a;
        public static int sport_champions = 0x7f06008b;
        public static int sport_combat = 0x7f06008c;
        public static int sport_cricket = 0x7f06008d;
        public static int sport_europa = 0x7f06008e;
        public static int sport_f1 = 0x7f06008f;
        public static int sport_golf = 0x7f060090;
        public static int sport_hockey = 0x7f060091;
        public static int sport_rugby = 0x7f060092;
        public static int sport_soccer = 0x7f060093;
        public static int sport_tennis = 0x7f060094;
        public static int tv_banner = 0x7f060095;
        public static int tv_icon = 0x7f060096;
        public static int welcome_epg = 0x7f060097;
        public static int welcome_playlists = 0x7f060098;
        public static int welcome_sports = 0x7f060099;

        private drawable() {
        }
    }

    public static final class id {
        public static int lfx_live_preview_player = 0x7f080079;
        private id() {
        }
    }

    public static final class layout {
        public static int lfx_live_preview_player = 0x7f0a000d;
        private layout() {
        }
    }
}
