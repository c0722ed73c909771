package com.openai.codexremote;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034176;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_artwork = 2131165298;
        public static int ic_launcher_foreground = 2131165299;
        public static int ic_launcher_monochrome = 2131165300;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}

        public static int Theme_CodexRemote = 2131624207;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131755008;
    }
}
