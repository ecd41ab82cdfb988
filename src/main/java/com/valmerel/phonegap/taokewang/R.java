package com.valmerel.phonegap.taokewang;

public final class R {
    public static final class attr {
        public static final int metaButtonBarButtonStyle=0x7f010001;
        public static final int metaButtonBarStyle=0x7f010000;
    }
    public static final class color {
        public static final int black_overlay=0x7f050000;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int icon2=0x7f020001;
        public static final int logo=0x7f020002;
        public static final int screen=0x7f020003;
        public static final int screen2=0x7f020004;
        public static final int splash=0x7f020005;
    }
    public static final class id {
        public static final int VideoPlay=0x7f080000;
    }
    public static final class layout {
        public static final int play_view_layout=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int title_activity_play_video=0x7f060001;
        public static final int dummy_button=0x7f060002;
        public static final int dummy_content=0x7f060003;
    }
    public static final class style {
        public static final int ButtonBar=0x7f070001;
        public static final int ButtonBarButton=0x7f070002;
        public static final int FullscreenActionBarStyle=0x7f070003;
        public static final int FullscreenTheme=0x7f070000;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme={
            0x7f010000, 0x7f010001
        };
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle=1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle=0;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
