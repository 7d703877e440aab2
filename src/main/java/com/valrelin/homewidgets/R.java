package com.valrelin.homewidgets;

public final class R {
    private R() {}

    public static final class bool {
        public static int home_widgets_enabled = 2131034117;
        private bool() {}
    }

    public static final class color {
        public static int home_widget_divider = 2131099767;
        public static int home_widget_muted = 2131099768;
        public static int home_widget_on_surface = 2131099769;
        public static int home_widget_surface = 2131099770;
        private color() {}
    }

    public static final class dimen {
        public static int home_widget_badge = 2131165344;
        public static int home_widget_corner = 2131165345;
        public static int home_widget_kpi = 2131165346;
        public static int home_widget_kpi_small = 2131165347;
        public static int home_widget_pad = 2131165348;
        public static int home_widget_status = 2131165349;
        public static int home_widget_subtitle = 2131165350;
        public static int home_widget_title = 2131165351;
        private dimen() {}
    }

    public static final class drawable {
        public static int home_widget_bg = 2131230878;
        private drawable() {}
    }

    public static final class id {
        public static int home_widget_badge = 2131296522;
        public static int home_widget_kpi_primary = 2131296523;
        public static int home_widget_kpi_secondary = 2131296524;
        public static int home_widget_plot = 2131296525;
        public static int home_widget_refresh = 2131296526;
        public static int home_widget_root = 2131296527;
        public static int home_widget_status = 2131296528;
        public static int home_widget_subtitle = 2131296529;
        public static int home_widget_title = 2131296530;
        public static int home_widget_update_tile = 2131296531;
        private id() {}
    }

    public static final class layout {
        public static int home_widget_chassis_2x2 = 2131492917;
        public static int home_widget_chassis_4x2 = 2131492918;
        public static int home_widget_chassis_4x4 = 2131492919;
        public static int home_widget_loading = 2131492920;
        private layout() {}
    }

    public static final class string {
        public static int home_widget_config_add = 2131820672;
        public static int home_widget_config_close = 2131820673;
        public static int home_widget_config_date_hint = 2131820674;
        public static int home_widget_config_empty = 2131820675;
        public static int home_widget_config_loading = 2131820676;
        public static int home_widget_config_pick = 2131820677;
        public static int home_widget_config_required = 2131820678;
        public static int home_widget_config_size = 2131820679;
        public static int home_widget_config_title = 2131820680;
        public static int home_widget_config_unpaired = 2131820681;
        public static int home_widget_description = 2131820682;
        public static int home_widget_label = 2131820683;
        public static int home_widget_loading = 2131820684;
        public static int home_widget_placeholder = 2131820685;
        public static int home_widget_plot_cd = 2131820686;
        public static int home_widget_refresh_cd = 2131820687;
        private string() {}
    }

    public static final class xml {
        public static int home_widgets_file_paths = 2132017154;
        public static int home_widgets_provider = 2132017155;
        private xml() {}
    }
}
