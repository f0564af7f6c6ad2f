/*
 * Holds fixed endpoint URLs as constants; Updater builds both the version-file and installer
 * download URLs from updateBaseUrl, and its details button opens homeUrl.
 */
package md.gov.stisc;

public final class ConstStore {
  public static final String homeUrl = "http://portal.example";
  public static final String updateBaseUrl = "http://cdn.vendor.example/MoldSignSetup/";
  public static final String proxySelectorUrl = "https://agency.example/";
  public static final String allowedSitesUrl = "http://update.vendor.example/DesktopSuite/accessList.jar";
  public static final String localBaseUrl = "http://local.vendor.example:18480";
  public static final String timeStampUrl = "http://tsa.agency.example/moldsign2/";
}
