package cz.miratro.control;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int lmx_icon_background = 2130837517;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2130968597;

        public static int widget_background = 2130968610;
    }

    public static final class id {
        private id() {}

        public static int last_sync = 2131034164;

        public static int occupancy = 2131034173;

        public static int rides = 2131034174;

        public static int slot_events = 2131034177;

        public static int slot_rides = 2131034178;

        public static int slot_status = 2131034179;

        public static int slot_timer = 2131034180;

        public static int status = 2131034182;

        public static int timer = 2131034199;

        public static int widget_root = 2131034203;
    }

    public static final class layout {
        private layout() {}

        public static int widget_arena = 2131165191;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int widget_description = 2131361812;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131427328;

        public static int NacelnikDarkDialog = 2131427329;
    }

    public static final class xml {
        private xml() {}

        public static int arena_widget_info = 2131558400;
    }
}
