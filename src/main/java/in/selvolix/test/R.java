package in.selvolix.test;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131034194;
        public static int banner = 2131034112;
        public static int selvolix_logo = 2131034207;
        public static int selvolix_watermark = 2131034208;
        public static int tv_banner = 2131034209;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
        public static int ic_launcher_round = 2131361794;

        private mipmap() {}
    }
}
