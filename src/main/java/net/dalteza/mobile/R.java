package net.dalteza.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060035;
    public static int colorPrimaryDark = 0x7f060036;
    public static int iconBackground = 0x7f060084;
    public static int link_icon_background_color = 0x7f060085;
    public static int mail_icon_background_color = 0x7f0602f1;
    public static int splashscreen_background = 0x7f0603df;
    public static int transfer_icon_background_color = 0x7f0603e8;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_images_background = 0x7f080078;
    public static int assets_images_done = 0x7f080079;
    public static int assets_images_homebackground_1 = 0x7f08007a;
    public static int assets_images_homebackground_2 = 0x7f08007b;
    public static int assets_images_nobookmark = 0x7f08007c;
    public static int assets_images_noreceived = 0x7f08007d;
    public static int assets_images_notransfer = 0x7f08007e;
    public static int assets_images_phone = 0x7f08007f;
    public static int assets_images_warning = 0x7f080080;
    public static int ic_launcher_background = 0x7f080112;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f0801d4;
    public static int node_modules_exporouter_assets_error = 0x7f0801d5;
    public static int node_modules_exporouter_assets_file = 0x7f0801d6;
    public static int node_modules_exporouter_assets_forward = 0x7f0801d7;
    public static int node_modules_exporouter_assets_pkg = 0x7f0801d8;
    public static int node_modules_exporouter_assets_sitemap = 0x7f0801d9;
    public static int node_modules_exporouter_assets_unmatched = 0x7f0801da;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0801db;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0801dc;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0801dd;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0801de;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801df;
    public static int notification_icon = 0x7f0801e7;
    public static int rn_edit_text_material = 0x7f0801f6;
    public static int splashscreen_logo = 0x7f080202;
  }

  public static final class font {
    private font() {}

    public static int proxima_nova_bold = 0x7f090007;
    public static int proxima_nova_semibold = 0x7f090008;
    public static int xml_proxima_nova_bold = 0x7f09000a;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b004b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;
    public static int link_icon = 0x7f100003;
    public static int link_icon_foreground = 0x7f100004;
    public static int link_icon_round = 0x7f100005;
    public static int mail_icon = 0x7f100006;
    public static int mail_icon_foreground = 0x7f100007;
    public static int mail_icon_round = 0x7f100008;
    public static int transfer_icon = 0x7f100009;
    public static int transfer_icon_foreground = 0x7f10000a;
    public static int transfer_icon_round = 0x7f10000b;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_proximanovablack = 0x7f120000;
    public static int assets_fonts_proximanovabold = 0x7f120001;
    public static int assets_fonts_proximanovaextrabld = 0x7f120002;
    public static int assets_fonts_proximanovalight = 0x7f120003;
    public static int assets_fonts_proximanovamedium = 0x7f120004;
    public static int assets_fonts_proximanovaregular = 0x7f120005;
    public static int assets_fonts_proximanovasemibold = 0x7f120006;
    public static int keep = 0x7f12000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f12000c;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001f;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f130059;
    public static int com_google_firebase_crashlytics_version_control_info = 0x7f13005a;
    public static int default_web_client_id = 0x7f130073;
    public static int expo_splash_screen_resize_mode = 0x7f1300c2;
    public static int expo_splash_screen_status_bar_translucent = 0x7f1300c3;
    public static int expo_system_ui_user_interface_style = 0x7f1300c4;
    public static int gcm_defaultSenderId = 0x7f1300cc;
    public static int google_api_key = 0x7f1300cd;
    public static int google_app_id = 0x7f1300ce;
    public static int google_crash_reporting_api_key = 0x7f1300cf;
    public static int google_storage_bucket = 0x7f1300d0;
    public static int project_id = 0x7f13016b;
    public static int react_native_dev_server_ip = 0x7f13016f;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f1402c9;
  }

  public static final class xml {
    private xml() {}

    public static int locales_config = 0x7f160006;
  }
}
