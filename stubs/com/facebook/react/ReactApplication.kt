// Stand-in for React Native's com.facebook.react API (react-android is not served here and its
// runtime is native code that cannot run on the JVM): only what MainApplication calls.
package com.facebook.react

import android.app.Application
import android.content.Context

interface ReactPackage

/**
 * Empty here, unlike React Native's ReactHost, which declares lifecycle methods.
 */
interface ReactHost

interface ReactApplication {
  val reactHost: ReactHost
}

/** The app's React Native packages; no native modules are linked into this build. */
class PackageList(application: Application) {
  val packages: List<ReactPackage> = emptyList()
}

object ReactNativeApplicationEntryPoint {
  /** The real entry point loads React Native's native libraries; the stand-in has none to load. */
  fun loadReactNative(context: Context) {}
}
