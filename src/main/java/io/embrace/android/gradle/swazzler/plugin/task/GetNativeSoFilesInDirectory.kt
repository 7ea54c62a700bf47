package io.embrace.android.gradle.swazzler.plugin.task

import java.io.File
import java.io.FilenameFilter

/**
 * Wrapper class for finding .so files in a directory.
 */
internal class GetNativeSoFilesInDirectory {

  operator fun invoke(dir: File?): Array<File>? {
    // Yields null when dir is null or is not a listable directory. The match is a case-sensitive
    // suffix check on the name only.
    return dir?.listFiles(FilenameFilter { _, name -> name.endsWith(".so") })
  }
}
