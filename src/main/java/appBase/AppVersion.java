/*
 * Loads the application properties resource on first use into a lazily created singleton and
 * exposes its values through static getters. The constructor trims the app.version and
 * app.expected.qis.version entries. It then parses the leading major.minor part of the app version
 * into a double using QIS_VERSION_NUMBER_PATTERN. The app name is a fixed field, and every getter
 * goes through the same instance, so whichever getter is called first triggers the load.
 */
package appBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A singleton that exposes the app version.
 * <p>
 * Retrieves the app version from the application properties file.
 *
 */

public class AppVersion
{
  /**
   * Accepts an optional leading v in either case and captures digits.digits as majorMinorNumber,
   * then allows an optional .patch and any suffix. Example: '1.4.2-beta' yields majorMinorNumber
   * '1.4', parsed as 1.4.
   */
  public static final Pattern QIS_VERSION_NUMBER_PATTERN =
      Pattern.compile("v?(?<majorMinorNumber>\\d+\\.\\d+)(\\.\\d+)?.*", Pattern.CASE_INSENSITIVE);

  private final String appVersion;
  private final String expectedQisVersion;
  private final String appName = "Demo Analyzer App";
  private static AppVersion instance;
  private final double majorAsDouble;

  private AppVersion()
  {

    Properties properties = new Properties();
    try (InputStream inputStream = AppVersion.class.getResourceAsStream("/appBase/appversion.properties"))
    {
      properties.load(inputStream);
      appVersion = properties.getProperty("app.version").trim();
      expectedQisVersion = properties.getProperty("app.expected.qis.version").trim();
      Matcher matcher = QIS_VERSION_NUMBER_PATTERN.matcher(appVersion);
      if (matcher.matches())
      {
        majorAsDouble = Double.parseDouble(matcher.group("majorMinorNumber"));
      }
      else
      {
        // -1 marks a version string the pattern could not match, such as one without a
        // dot-separated number.
        majorAsDouble = -1;
      }
    }
    catch (IOException e)
    {
      // A read failure is rethrown unchecked, so the getter call that triggered the load fails and
      // instance stays null for the next call.
      throw new RuntimeException(e);
    }
  }

  /**
   * Synchronized so concurrent first calls create only one instance.
   */
  private static synchronized AppVersion getInstance()
  {
    if (instance == null)
    {
      instance = new AppVersion();
    }
    return instance;
  }

  
  public static String getAppVersion()
  {
    return AppVersion.getAppversion();
  }

  public static String getQualifiedAppVersion()
  {
    // Prefixes a lower-case 'v': '1.4.2' becomes 'v1.4.2'.
    return "v" + getAppVersion();
  }
  
  
  public static String getAppname()
  {
    return getInstance().appName;
  }

  /**
   * Each space becomes the given string; for example, '_' turns 'A B' into 'A_B'.
   */
  public static String getAppnameAsFileName(String replaceSpaceWith)
  {
    return getInstance().appName.replace(" ", replaceSpaceWith);
  }

  public static String getExpectedQisVersion()
  {
    return getInstance().expectedQisVersion;
  }

  private static String getAppversion()
  {
    return getInstance().appVersion;
  }

  public static double majorVersionNumber()
  {
    return getInstance().majorAsDouble;
  }

}
