package com.renvevia;

public final class R {
    public static final class string {
        public static final int app_name = 2131034112;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130968576;
        public static final int ic_launcher_round = 2130968577;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int floating_vinyl = 2130903041;
    }

    public static final class id {
        public static final int floatingRoot = 2130837504;
        public static final int floatingTextLayout = 2130837505;
        public static final int floatingTrackArtist = 2130837506;
        public static final int floatingTrackTitle = 2130837507;
        public static final int floatingVinylIcon = 2130837508;
        public static final int webview = 2130837509;
    }

    public static final class drawable {
        public static final int banner = 2130771968;
        public static final int floating_capsule_bg = 2130771969;
    }
}
