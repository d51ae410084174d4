package com.ralvivia.displayaudio.navi;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bg=0x7f060000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int button_custom=0x7f020000;
        public static final int honda=0x7f020001;
        public static final int hondamap_update_bg=0x7f020002;
        public static final int hondamap_update_progress_e=0x7f020003;
        public static final int hondamap_update_progress_f=0x7f020004;
        public static final int hupdate_confirm_n=0x7f020005;
        public static final int hupdate_confirm_t=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int ic_launcher_2=0x7f020008;
        public static final int ic_launcher_3=0x7f020009;
        public static final int progressbar_custom=0x7f02000a;
    }
    public static final class id {
        public static final int action_settings=0x7f090010;
        public static final int button_cancel=0x7f090009;
        public static final int button_yes=0x7f090008;
        public static final int imageView1=0x7f090001;
        public static final int imageView2=0x7f090003;
        public static final int progressBar=0x7f09000d;
        public static final int splash=0x7f090000;
        public static final int textview_information1=0x7f090005;
        public static final int textview_information2=0x7f090006;
        public static final int textview_information3=0x7f090007;
        public static final int textview_information4=0x7f09000e;
        public static final int textview_title=0x7f090004;
        public static final int upgrade=0x7f090002;
        public static final int upgrade_complete=0x7f09000a;
        public static final int upgrade_error=0x7f09000b;
        public static final int upgrade_inprogress=0x7f09000c;
        public static final int upgrade_wait_install=0x7f09000f;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int splash=0x7f030001;
        public static final int upgrade=0x7f030002;
        public static final int upgrade_complete=0x7f030003;
        public static final int upgrade_error=0x7f030004;
        public static final int upgrade_inprogress=0x7f030005;
        public static final int upgrade_wait_install=0x7f030006;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int Caution=0x7f050018;
        public static final int CautionData=0x7f050019;
        public static final int CautionVersionData=0x7f05001a;
        public static final int MinimumVersion=0x7f05001b;
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int upgrade_app=0x7f050011;
        public static final int upgrade_app_detail1=0x7f050012;
        public static final int upgrade_app_detail2=0x7f050013;
        public static final int upgrade_app_detail3=0x7f050014;
        public static final int upgrade_caution=0x7f050004;
        public static final int upgrade_complete=0x7f050015;
        public static final int upgrade_complete_detail1=0x7f050016;
        public static final int upgrade_complete_detail2=0x7f050017;
        public static final int upgrade_countdown1=0x7f05000b;
        public static final int upgrade_countdown2=0x7f05000c;
        public static final int upgrade_detected=0x7f050003;
        public static final int upgrade_error=0x7f05000d;
        public static final int upgrade_error_detail1=0x7f05000e;
        public static final int upgrade_error_detail2=0x7f05000f;
        public static final int upgrade_error_detail3=0x7f050010;
        public static final int upgrade_inprogress=0x7f050008;
        public static final int upgrade_inprogress_caution1=0x7f050009;
        public static final int upgrade_inprogress_caution2=0x7f05000a;
        public static final int upgrade_no=0x7f050007;
        public static final int upgrade_start=0x7f050005;
        public static final int upgrade_title=0x7f050002;
        public static final int upgrade_yes=0x7f050006;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
