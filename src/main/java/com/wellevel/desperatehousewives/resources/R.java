package com.wellevel.desperatehousewives.resources;

public final class R {
    public static final class style {
        public static final int MyTheme = 2131230958;
    }

    public static final class color {
        public static final int background = 2131361807;
    }
}
