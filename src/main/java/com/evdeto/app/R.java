package com.evdeto.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int perimeter_accent = 2131034190;
        public static int perimeter_primary = 2131034191;
        public static int perimeter_surface = 2131034192;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_perimeter_logo = 2131165298;
        public static int ic_shield = 2131165299;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}
        public static int Theme_Perimeter = 2131624207;
    }
}
