package io.torlania.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    public static int torlania_approved_icon = 0x7F040000;
    public static int torlania_icon_foreground = 0x7F040001;
    public static int torlania_splash = 0x7F040002;
    public static int ic_torlania = 0x7F040003;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7F080000;
    public static int ic_launcher_round = 0x7F080001;
    private mipmap() {}
  }

  public static final class style {
    public static int TorlaNiaTheme = 0x7F0A0000;
    private style() {}
  }

  public static final class color {
    public static int torlania_blue = 0x7F020000;
    private color() {}
  }

  public static final class xml {
    public static int license_network_production = 0x7F0C0000;
    private xml() {}
  }
}
