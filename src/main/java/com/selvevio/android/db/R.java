package com.selvevio.android.db;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int icon = 2131165318;

        private drawable() {}
    }

    public static final class id {
        public static final int doReverse = 2131230841;
        public static final int message = 2131230963;
        public static final int page = 2131231001;
        public static final int reversedMessage = 2131231041;

        private id() {}
    }

    public static final class layout {
        public static final int main = 2131361851;
        public static final int reverse = 2131361893;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131623989;
        public static final int hello_message = 2131624086;

        private string() {}
    }

}
