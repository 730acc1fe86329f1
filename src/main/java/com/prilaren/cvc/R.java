package com.prilaren.cvc;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn_check_off=0x7f020000;
        public static final int btn_check_off_disable=0x7f020001;
        public static final int btn_check_off_disable_focused=0x7f020002;
        public static final int btn_check_off_pressed=0x7f020003;
        public static final int btn_check_on=0x7f020004;
        public static final int btn_check_on_disable=0x7f020005;
        public static final int btn_check_on_disable_focused=0x7f020006;
        public static final int btn_check_on_pressed=0x7f020007;
        public static final int btn_stop_record=0x7f020008;
        public static final int contact_no_photo=0x7f020009;
        public static final int contact_picture_border_normal=0x7f02000a;
        public static final int current=0x7f02000b;
        public static final int cvc_background=0x7f02000c;
        public static final int delete=0x7f02000d;
        public static final int error=0x7f02000e;
        public static final int export_file=0x7f02000f;
        public static final int file_bk=0x7f020010;
        public static final int file_folder=0x7f020011;
        public static final int file_up2=0x7f020012;
        public static final int ic_menu_multiselect=0x7f020013;
        public static final int icon=0x7f020014;
        public static final int import_file=0x7f020015;
        public static final int music_album=0x7f020016;
        public static final int music_artist=0x7f020017;
        public static final int music_music=0x7f020018;
        public static final int music_playlist=0x7f020019;
        public static final int null_icon2=0x7f02001a;
        public static final int picture_busy=0x7f02001b;
        public static final int refresh=0x7f02001c;
        public static final int trained2=0x7f02001d;
        public static final int voicetag=0x7f02001e;
    }
    public static final class id {
        public static final int BTN_RESTART=0x7f060006;
        public static final int BUSY_MESSAGE=0x7f060033;
        public static final int COMMAND_SCROLL=0x7f060007;
        public static final int CONTACT_IMAGE=0x7f060001;
        public static final int CONTACT_NAME=0x7f060002;
        public static final int CONTACT_ROOT=0x7f060000;
        public static final int DIGIT_LIST=0x7f06000c;
        public static final int LIST=0x7f060009;
        public static final int MAIN_VIEW=0x7f060003;
        public static final int MPHONE_LIST=0x7f06000b;
        public static final int NBEST_LIST=0x7f06000a;
        public static final int PROGRESS=0x7f060004;
        public static final int TEXT_COMMAND=0x7f060008;
        public static final int TEXT_MESSAGE=0x7f060005;
        public static final int accentTrain_trainNum=0x7f06000d;
        public static final int advset_temp01=0x7f060013;
        public static final int advset_temp04=0x7f060015;
        public static final int btnDelDigitModel=0x7f06002b;
        public static final int btnDelModel=0x7f060011;
        public static final int btnDigitTrain=0x7f06002a;
        public static final int btnTrain=0x7f060010;
        public static final int contact_layout=0x7f060036;
        public static final int contact_name=0x7f060037;
        public static final int contact_phone=0x7f060038;
        public static final int digitSet_noConstraint=0x7f06001f;
        public static final int digitTrain_temp01=0x7f060028;
        public static final int digitTrain_trainNum=0x7f060027;
        public static final int digitset_layout01=0x7f060019;
        public static final int digitset_layout02=0x7f06001c;
        public static final int digitset_layout03=0x7f060021;
        public static final int digitset_layout04=0x7f060024;
        public static final int digitset_temp01=0x7f060018;
        public static final int digitset_temp02=0x7f06001a;
        public static final int digitset_temp03=0x7f06001d;
        public static final int digitset_temp04=0x7f060022;
        public static final int digitset_temp05=0x7f060025;
        public static final int digitset_temp06=0x7f060020;
        public static final int emptyView=0x7f060032;
        public static final int layoutDigitSettings=0x7f060017;
        public static final int listAccSentence=0x7f06000f;
        public static final int listBkRes=0x7f060016;
        public static final int listDigitTrain=0x7f060029;
        public static final int listLangSet=0x7f06002e;
        public static final int listMusic=0x7f060031;
        public static final int listVoiceTag=0x7f060030;
        public static final int photo=0x7f060039;
        public static final int screen=0x7f060034;
        public static final int spinAccent=0x7f06000e;
        public static final int spinAdvSetSens=0x7f060014;
        public static final int spinCategory=0x7f06002f;
        public static final int spinDigitSetLen01=0x7f06001b;
        public static final int spinDigitSetLen02=0x7f06001e;
        public static final int spinDigitSetLen03=0x7f060023;
        public static final int spinDigitSetLen04=0x7f060026;
        public static final int textCurLang=0x7f06002d;
        public static final int title_left=0x7f06003a;
        public static final int title_order=0x7f060035;
        public static final int title_right=0x7f06003b;
        public static final int useAccModel=0x7f060012;
        public static final int useDigitModel=0x7f06002c;
    }
    public static final class layout {
        public static final int find_contact_row=0x7f030000;
        public static final int main=0x7f030001;
        public static final int page_accenttrain=0x7f030002;
        public static final int page_advset=0x7f030003;
        public static final int page_digitset=0x7f030004;
        public static final int page_digittrain=0x7f030005;
        public static final int page_langset=0x7f030006;
        public static final int page_voicetag=0x7f030007;
        public static final int phone_busy=0x7f030008;
        public static final int photo_column=0x7f030009;
        public static final int setting_main=0x7f03000a;
        public static final int title=0x7f03000b;
    }
    public static final class raw {
        public static final int beep=0x7f040000;
        public static final int idw_exit_beep=0x7f040001;
        public static final int idw_train_beep=0x7f040002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
