package io.torlania.mobile;

public final class BuildConfig {
  public static final String APPLICATION_ID = "io.torlania.mobile.payhip";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "8.3.1";
  public static final String BUILD_TYPE = "release";
  public static final boolean PAYHIP_PRO = false;
  public static final boolean PAYMENTS_ENABLED = false;
  public static final boolean DEBUG = false;
  public static final String LICENSE_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCDQ1GQUYGnxJRFFPY033rx2abewIwhY8eKLvkYwXh8IwyHoQ9OVbQUq5op92iR6GHJs6kL9g3WMh_aXzqYBAqtyV3G8I-qlArcalmEEvw2_EzNd8WweFD39QDamzcJrjlSNXGTgS36FaBDehycchLxeaiPmHvJ0Fj1tN4XmkhatYUNfWOvs6alVJka_Q4Y_ccCRBzTgDdlXKxgXqvVQ2ZVQDBHZ4cVn8UK33iYCPxfQP-TH4LJKyW6tPRudmepG-g5DOcZfyn0uejbAIflCczOI-LnxtpTUS3pxLYQWiTpJ8xXRGCznvHXNbKmU_vA8ZwR_OTzWgAGduxk7D0eCYN7HrLszLBHygBQsmLCj2WJXOyAksUMCDQ_DfHGWsppMNuyO_zX3VqPVJPf0RQ8shwoFbN3p8og2HchRa1DZKoFA3y6Y3IZYEF-xoVtgvz5Xyc9tf2prOqf1xuImJljuYGJ-2SrRXmuG2kBBPDT8ocRrXNsdtL4C7YPhT42or5NaTdCUg3UaBvN6t9dPrSYySAMJN";
  public static final String LICENSE_KEY_ID = "torlania-commercial-20261028";
  public static final String LICENSE_ENDPOINT = "https://license-service.example";
  public static final String LICENSE_CHANNEL = "commercial";
}
