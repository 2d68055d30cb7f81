package com.renbemex.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 0x7f060036;
    public static int iconBackground = 0x7f060072;
    public static int splashscreen_background = 0x7f0603bd;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f0800aa;
    public static int rn_edit_text_material = 0x7f080102;
    public static int splashscreen_logo = 0x7f080103;
    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a0046;
    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001f;
    public static int gcm_defaultSenderId = 0x7f11007c;
    public static int google_api_key = 0x7f110080;
    public static int google_app_id = 0x7f110081;
    public static int google_crash_reporting_api_key = 0x7f110082;
    public static int google_storage_bucket = 0x7f110083;
    public static int project_id = 0x7f1100ff;
    public static int react_native_dev_server_ip = 0x7f110101;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f12025f;
    private style() {}
  }
}
