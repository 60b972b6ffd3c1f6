// Stand-in for youtubedl-android's YoutubeDLException (the library is not served here and its
// binaries run only on a phone); the stand-in hands on to Debian's /usr/bin/yt-dlp and /usr/bin/ffmpeg.
package com.yausername.youtubedl_android

open class YoutubeDLException(message: String?, cause: Throwable? = null) : Exception(message, cause)
