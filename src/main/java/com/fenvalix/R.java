package com.fenvalix;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int bkg1=0x7f020001;
        public static final int bkg2=0x7f020002;
        public static final int bluetooth=0x7f020003;
        public static final int bluetooth2=0x7f020004;
        public static final int cell_phone=0x7f020005;
        public static final int connected=0x7f020006;
        public static final int disconnected=0x7f020007;
        public static final int exit=0x7f020008;
        public static final int exit2=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int pref=0x7f02000b;
        public static final int service=0x7f02000c;
        public static final int test=0x7f02000d;
        public static final int usb=0x7f02000e;
        public static final int usb2=0x7f02000f;
        public static final int widget_bluetooth=0x7f020010;
        public static final int widget_off=0x7f020011;
        public static final int widget_on=0x7f020012;
        public static final int widget_wifi=0x7f020013;
        public static final int wifi=0x7f020014;
        public static final int wifi1=0x7f020015;
        public static final int wifi2=0x7f020016;
    }
    public static final class id {
        public static final int Button01=0x7f070004;
        public static final int ConnectBT=0x7f070016;
        public static final int ConnectUSB=0x7f070018;
        public static final int ConnectWiFi=0x7f070017;
        public static final int Exit=0x7f07001a;
        public static final int ImageConnected=0x7f070011;
        public static final int ImageDisconnected=0x7f070012;
        public static final int ImageView01=0x7f070000;
        public static final int Preferences=0x7f070019;
        public static final int TextView01=0x7f070002;
        public static final int TextView02=0x7f070003;
        public static final int TextView03=0x7f070001;
        public static final int TextView10=0x7f07000a;
        public static final int TextView11=0x7f07000b;
        public static final int TextView12=0x7f07000c;
        public static final int TextView13=0x7f07000d;
        public static final int button_scan=0x7f070009;
        public static final int detail=0x7f070010;
        public static final int img=0x7f07000e;
        public static final int labelStatus=0x7f070013;
        public static final int list=0x7f070014;
        public static final int new_devices=0x7f070008;
        public static final int paired_devices=0x7f070006;
        public static final int test=0x7f070015;
        public static final int title=0x7f07000f;
        public static final int title_new_devices=0x7f070007;
        public static final int title_paired_devices=0x7f070005;
    }
    public static final class layout {
        public static final int aboutdlg=0x7f030000;
        public static final int device_list=0x7f030001;
        public static final int device_name=0x7f030002;
        public static final int inetdlg=0x7f030003;
        public static final int list=0x7f030004;
        public static final int main=0x7f030005;
        public static final int main_widget=0x7f030006;
        public static final int main_widget_bt=0x7f030007;
        public static final int main_widget_usb=0x7f030008;
        public static final int main_widget_wifi=0x7f030009;
        public static final int mainkopia=0x7f03000a;
        public static final int mainlopia=0x7f03000b;
        public static final int mainxopia=0x7f03000c;
        public static final int startdlg=0x7f03000d;
        public static final int widget_click=0x7f03000e;
        public static final int widgetconfig=0x7f03000f;
    }
    public static final class menu {
        public static final int options_menu=0x7f060000;
    }
    public static final class string {
        public static final int TextView01=0x7f050002;
        public static final int app_name=0x7f050001;
        public static final int connected=0x7f050003;
        public static final int hello=0x7f050000;
    }
    public static final class xml {
        public static final int scc_widget_provider=0x7f040000;
        public static final int scc_widget_provider_bt=0x7f040001;
        public static final int scc_widget_provider_usb=0x7f040002;
    }
}
