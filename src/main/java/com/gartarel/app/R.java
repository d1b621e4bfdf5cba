package com.gartarel.app;

public final class R {

    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int ic_launcher_background = 0x7f08008a;
        public static int ic_launcher_foreground = 0x7f08008b;
        public static int splash = 0x7f0800a0;
        public static int ic_stat_timer = 0x7f080090;
    }

    public static final class layout {
        private layout() { }

        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0001;
    }

    public static final class raw {
        private raw() { }

        public static int timer_chime = 0x7f0e0002;
        public static int timer_bell = 0x7f0e0000;
        public static int timer_digital = 0x7f0e0003;
        public static int timer_boxing = 0x7f0e0001;
        public static int timer_marimba = 0x7f0e0004;
    }

    public static final class string {
        private string() { }

        public static int app_name = 0x7f0f0022;
        public static int package_name = 0x7f0f006f;
        public static int custom_url_scheme = 0x7f0f0056;
        public static int title_activity_main = 0x7f0f0072;

        public static int trainingChannelName = 0x7f0f0074;
        public static int trainingChannelDescription = 0x7f0f0073;
        public static int alarmChannelName = 0x7f0f001c;
        public static int alarmChannelDescription = 0x7f0f001b;
        public static int alarmDefaultTitle = 0x7f0f001d;
        public static int alarmStop = 0x7f0f001e;
        public static int calendarPermissionDenied = 0x7f0f0023;
        public static int noCalendarApp = 0x7f0f006c;
        public static int noCalendarAccount = 0x7f0f006b;
        public static int exactAlarmTitle = 0x7f0f005b;
        public static int exactAlarmMessage = 0x7f0f005a;
        public static int exactAlarmAllow = 0x7f0f0058;
        public static int exactAlarmLater = 0x7f0f0059;
    }

    public static final class style {
        private style() { }

        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
    }

    public static final class xml {
        private xml() { }

        public static int config = 0x7f120001;
        public static int file_paths = 0x7f120002;
    }

    public static final class color {
        private color() { }

        public static int ic_launcher_background = 0x7f060059;
    }
}
