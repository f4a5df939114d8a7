/*
 * Reads the running core's version string once, when the class initialises, and compares dotted
 * versions numerically. load tries the properties resource, then the package's manifest entry,
 * then a constant, so it always yields a string. parse turns a version into three ints, and
 * satisfies compares those position by position, so the suffix after a dash or plus never affects
 * the result.
 */
package io.obronia.mailroom.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The running Mailroom core's version, read from {@code version.properties} next to this class on the classpath.
 *
 * <p>Falls back to the jar manifest's Implementation-Version when the properties file is absent, unreadable or holds
 * no resolved version, and to {@code 0.0.0} when that is missing too.
 */
public final class CoreVersion {

  /** Major.minor.patch, tolerating any suffix after a dash or plus. */
  private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:[-+].*)?");

  /**
   * Computed once at class initialisation; load swallows read errors and falls back, so
   * initialising this class never fails on a missing or broken resource.
   */
  private static final String CURRENT = load();

  private CoreVersion() {}

  public static String current() {
    return CURRENT;
  }

  /**
   * Whether {@code actual} is at least {@code required}, comparing major, minor and patch in that order; missing
   * parts count as 0.
   *
   * @throws IllegalArgumentException when either side is not a semantic version
   */
  public static boolean satisfies(String required, String actual) {
    // Both sides go through parse, so text that is not a version throws instead of comparing.
    // Example: required "1.4" and actual "1.10.0-rc1" give r=[1,4,0] and a=[1,10,0]; index 0 is
    // equal, index 1 differs, and 10 > 4 returns true.
    int[] r = parse(required);
    int[] a = parse(actual);
    for (int i = 0; i < 3; i++) {
      if (a[i] != r[i]) {
        return a[i] > r[i];
      }
    }
    // All three parts are equal, so equal versions satisfy each other; since suffixes are dropped,
    // "2.0.0-beta" satisfies "2.0.0".
    return true;
  }

  static int[] parse(String version) {
    // Null becomes the empty string, which fails the match and ends in IllegalArgumentException,
    // not NullPointerException; trimming lets surrounding whitespace through.
    Matcher m = VERSION.matcher(version == null ? "" : version.trim());
    if (!m.matches()) {
      throw new IllegalArgumentException("not a version: " + version);
    }
    // The groups hold only digits but can still exceed int range, for example a twelve-digit
    // major; that NumberFormatException is rewrapped so callers see a single exception type.
    try {
      return new int[] {Integer.parseInt(m.group(1)), part(m.group(2)), part(m.group(3))};
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("not a version: " + version, e);
    }
  }

  private static int part(String group) {
    // A missing minor or patch group counts as 0, so "3" parses to [3, 0, 0].
    return group == null ? 0 : Integer.parseInt(group);
  }

  private static String load() {
    // The name has no leading slash, so the resource is resolved in this class's own package.
    InputStream in = CoreVersion.class.getResourceAsStream("version.properties");
    if (in != null) {
      try {
        Properties p = new Properties();
        p.load(in);
        String v = p.getProperty("version");
        // An unfiltered "${...}" placeholder means the build did not resolve the version.
        if (v != null && !v.startsWith("${")) {
          return v.trim();
        }
      } catch (IOException ignored) {
        // fall back to the manifest
      } finally {
        // The stream is closed in every case: after a good read, an unresolved value or an
        // IOException.
        try {
          in.close();
        } catch (IOException ignored) {
          // nothing useful to do
        }
      }
    }
    // getImplementationVersion returns null when the manifest has no such entry, which leads to
    // the constant.
    String impl = CoreVersion.class.getPackage().getImplementationVersion();
    return impl != null ? impl : "0.0.0";
  }
}
