// Stand-in for the phone's Widevine DRM module (a device): MediaDrm supports the Widevine scheme and
// no other, answers its security level and this stand-in device's unique id, and records release.
// A test's own call may set the device (its id and level, or no Widevine at all); reset() gives the
// default device back, which has a 32-byte id of its own.
package com.garsavan.mobile.host;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import java.security.SecureRandom;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
  private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
  private static final byte[] DEFAULT_ID = new byte[32];

  static {
    // Drawn once per JVM, so the default id differs from run to run, where a phone gives one app
    // the same id each time.
    new SecureRandom().nextBytes(DEFAULT_ID);
  }

  private static boolean widevine;
  private static String securityLevel;
  private static byte[] deviceId;
  private static int released;

  static {
    reset();
  }

  public static void reset() {
    widevine = true;
    securityLevel = "L3";
    deviceId = DEFAULT_ID.clone();
    released = 0;
  }

  public static void setWidevine(boolean supported) {
    widevine = supported;
  }

  public static void setSecurityLevel(String level) {
    securityLevel = level;
  }

  public static void setDeviceId(byte[] id) {
    deviceId = id.clone();
  }

  public static byte[] getDeviceId() {
    return deviceId.clone();
  }

  public static int getReleased() {
    return released;
  }

  @Implementation
  protected static boolean isCryptoSchemeSupported(UUID uuid) {
    return widevine && WIDEVINE.equals(uuid);
  }

  @Implementation
  protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
    if (!isCryptoSchemeSupported(uuid)) throw new UnsupportedSchemeException("unsupported scheme " + uuid);
  }

  @Implementation
  protected String getPropertyString(String name) {
    if ("securityLevel".equals(name)) return securityLevel;
    throw new IllegalArgumentException("no property " + name);
  }

  @Implementation
  protected byte[] getPropertyByteArray(String name) {
    if (MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(name)) return deviceId.clone();
    throw new IllegalArgumentException("no property " + name);
  }

  @Implementation
  protected void release() {
    // Calls after release still answer; a released MediaDrm throws IllegalStateException.
    released++;
  }
}
