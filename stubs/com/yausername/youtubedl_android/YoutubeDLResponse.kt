// Stand-in for youtubedl-android's YoutubeDLResponse: what one yt-dlp run printed. The stand-in
// hands on to Debian's /usr/bin/yt-dlp and /usr/bin/ffmpeg.
package com.yausername.youtubedl_android

class YoutubeDLResponse(val exitCode: Int, val out: String, val err: String)
