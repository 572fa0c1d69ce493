package com.melraro.android.update;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_action_name = 2131230932;
        public static final int ic_action_new_version_available = 2131230933;
        public static final int ic_launcher = 2131230987;
        public static final int ic_loading = 2131230990;
        public static final int ic_stat_accept = 2131231001;
        public static final int ic_stat_cancel = 2131231002;
        public static final int ic_stat_new_version = 2131231003;
        public static final int ic_stat_view_log = 2131231005;
        public static final int loading = 2131231050;
        public static final int update_loading = 2131231228;
        public static final int update_loading_progress = 2131231229;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int activity_main_updating = 2131427381;
        public static final int download_dlg_view = 2131427436;

        private layout() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131689580;
        public static final int app_desc = 2131689612;
        public static final int app_name = 2131689613;
        public static final int cancel_update = 2131689639;
        public static final int change_log = 2131689642;
        public static final int download_file_err_storage_err = 2131689671;
        public static final int download_update = 2131689672;
        public static final int exit = 2131689697;
        public static final int hello_world = 2131689726;
        public static final int imm_update = 2131689730;
        public static final int new_version_available = 2131689790;
        public static final int title_activity_about = 2131689956;
        public static final int update2 = 2131690006;
        public static final int update_available_desc = 2131690007;
        public static final int update_hint = 2131690008;
        public static final int update_to_new = 2131690011;

        private string() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165261;
        public static final int activity_vertical_margin = 2131165264;

        private dimen() {
        }
    }
}
