package com.rallanor;

/** Resource identifiers for the application. */
public final class R {

  private R() {}

  public static final class string {
    public static int app_name = 2131820573;
    public static int gcm_defaultSenderId = 2131820662;
    public static int google_api_key = 2131820666;
    public static int google_app_id = 2131820667;
    public static int google_crash_reporting_api_key = 2131820668;
    public static int google_storage_bucket = 2131820669;
    public static int project_id = 2131820793;
    public static int react_native_dev_server_ip = 2131820795;

    private string() {}
  }

  public static final class color {
    public static int ic_launcher_background = 2131099812;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131230890;
    public static int ic_launcher_monochrome = 2131230891;
    public static int launch_splash = 2131230903;
    public static int rn_edit_text_material = 2131230981;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 2131886093;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2132017153;
    public static int backup_rules = 2132017152;

    private xml() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361862;

    private integer() {}
  }
}
