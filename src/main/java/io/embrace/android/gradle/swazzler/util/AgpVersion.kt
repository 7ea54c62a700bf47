/*
 * Compares Android Gradle Plugin versions. Each instance wraps a parsed VersionNumber, the named
 * objects give fixed reference points, and CURRENT holds the version of the plugin found on the
 * classpath. isAtLeast and isBelow compare CURRENT against a chosen reference.
 */
package io.embrace.android.gradle.swazzler.util

import com.android.Version
import org.gradle.util.VersionNumber

internal open class AgpVersion(internal val version: VersionNumber) :
    Comparable<AgpVersion> {

  private val currentVersionString = retrieveVersionString()

  object CURRENT : AgpVersion(VersionNumber.parse(retrieveVersionString()))

  object AGP_8_0_0 : AgpVersion(VersionNumber.parse("8.0.0"))
  object AGP_7_2_0 : AgpVersion(VersionNumber.parse("7.2.0"))
  object AGP_7_1_0 : AgpVersion(VersionNumber.parse("7.1.0"))
  object AGP_7_0_0 : AgpVersion(VersionNumber.parse("7.0.0"))
  object AGP_4_2_2 : AgpVersion(VersionNumber.parse("4.2.2"))
  object AGP_4_2_0 : AgpVersion(VersionNumber.parse("4.2.0"))
  object AGP_4_1_0 : AgpVersion(VersionNumber.parse("4.1.0"))
  object AGP_4_0_0 : AgpVersion(VersionNumber.parse("4.0.0"))
  object AGP_3_6_0 : AgpVersion(VersionNumber.parse("3.6.0"))
  object AGP_3_5_0 : AgpVersion(VersionNumber.parse("3.5.0"))
  object AGP_3_4_0 : AgpVersion(VersionNumber.parse("3.4.0"))

  /**
   * Ordering uses only the wrapped VersionNumber, so AGP_7_2_0 ranks above AGP_4_2_2.
   */
  override fun compareTo(other: AgpVersion): Int {
    return version.compareTo(other.version)
  }

  companion object {
    @JvmStatic
    fun isAtLeast(version: AgpVersion): Boolean {
      return CURRENT >= version
    }

    @JvmStatic
    fun isBelow(version: AgpVersion): Boolean {
      // This is the exact negation of isAtLeast. With CURRENT at 7.1.0, isBelow(AGP_7_2_0) is true
      // and isBelow(AGP_7_1_0) is false.
      return !isAtLeast(version)
    }

    /**
     * Tries the newer constant first, then the older one, and returns an empty string if both
     * throw.
     */
    private fun retrieveVersionString(): String {
      return try {
        Version.ANDROID_GRADLE_PLUGIN_VERSION
      } catch (exc: Throwable) {
        // fall back to the older location of the version constant
        try {
          com.android.builder.model.Version.ANDROID_GRADLE_PLUGIN_VERSION
        } catch (exception: Throwable) {
          ""
        }
      }
    }
  }
}
