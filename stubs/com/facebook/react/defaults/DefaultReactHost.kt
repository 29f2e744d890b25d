// Stand-in for React Native's com.facebook.react.defaults.DefaultReactHost: it hands back a plain
// host with no JavaScript engine behind it.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
  /**
   * Builds a new host on every call, whereas React Native caches one.
   */
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    object : ReactHost {}
}
