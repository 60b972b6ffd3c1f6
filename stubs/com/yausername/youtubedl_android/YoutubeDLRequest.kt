// Stand-in for youtubedl-android's YoutubeDLRequest: the url and yt-dlp options of one run. The
// stand-in hands on to Debian's /usr/bin/yt-dlp and /usr/bin/ffmpeg.
package com.yausername.youtubedl_android

class YoutubeDLRequest(val url: String) {
    val options = ArrayList<String>()

    fun addOption(option: String): YoutubeDLRequest {
        options.add(option)
        return this
    }

    fun addOption(option: String, argument: String): YoutubeDLRequest {
        options.add(option)
        options.add(argument)
        return this
    }

    fun buildCommand(): List<String> = options + url
}
