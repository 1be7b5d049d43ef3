// Stand-in for loading React Native's native libraries (a host part): they are built for Android
// devices and do not load on a JVM, so SoLoader's start does nothing here.
package com.garsavan.mobile.host;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {}
}
