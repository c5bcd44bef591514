package com.quatato.audiobook;

/**
 * 与资源 id 对齐的常量索引。
 */
public final class R {
    private R() {}
    public static final class layout { public static int activity_license = 0x7f0b001c; private layout() {} }
    public static final class id {
        public static int root = 0x7f080192, toolbar = 0x7f0801f8, headline = 0x7f0800e2, code = 0x7f080085;
        public static int btnCopy = 0x7f08006b, btnRebind = 0x7f08006d, btnLine = 0x7f08006c, btnCheck = 0x7f08006a, body = 0x7f080064, msg = 0x7f08012b, note = 0x7f080159;
        public static int btnShop = 0x7f08006e;
        private id() {}
    }
    public static final class string { public static int app_name = 0x7f0f001c; private string() {} }
    public static final class style { public static int Theme_AudioBook = 0x7f1002a7; private style() {} }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_fg = 0x7f0d0001;
        private mipmap() {}
    }
    public static final class color {
        public static int brand = 0x7f050021, icon_bg = 0x7f050060, page_dark = 0x7f0503ab;
        private color() {}
    }
    public static final class drawable {
        public static int ic_stat_listen = 0x7f07009b;
        private drawable() {}
    }
    public static final class xml { public static int share_paths = 0x7f120005; private xml() {} }
}
