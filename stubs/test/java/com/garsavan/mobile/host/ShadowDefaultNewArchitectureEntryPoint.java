// Stand-in for loading React Native's new architecture (a host part): it loads native libraries that
// do not load on a JVM, and its feature flags live in native code. Here nothing is loaded and the
// flags are kept on the JVM at their defaults, through React Native's own Java-side accessor.
package com.garsavan.mobile.host;

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefaultNewArchitectureEntryPoint.class)
public class ShadowDefaultNewArchitectureEntryPoint {
  @Implementation
  protected static void load() {
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
  }
}
