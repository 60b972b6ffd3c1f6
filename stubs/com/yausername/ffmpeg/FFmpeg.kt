// Stand-in for youtubedl-android's FFmpeg (its bundled ffmpeg runs only on a phone); the stand-in
// hands on to Debian's /usr/bin/yt-dlp and /usr/bin/ffmpeg. init puts the machine's ffmpeg where the
// app runs it: a symlink nativeLibraryDir/libffmpeg.so.
package com.yausername.ffmpeg

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLException
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

object FFmpeg {
    fun getInstance(): FFmpeg = this

    @Throws(YoutubeDLException::class)
    fun init(context: Context) {
        val ffmpeg = File(YoutubeDL.FFMPEG)
        if (!ffmpeg.canExecute()) throw YoutubeDLException("${ffmpeg.path} is not installed")
        val info = context.applicationInfo
        // Robolectric leaves nativeLibraryDir unset; a device always has one.
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = File(context.noBackupFilesDir, "lib").path
        val dir = File(info.nativeLibraryDir)
        val link = File(dir, "libffmpeg.so")
        try {
            dir.mkdirs()
            if (Files.isSymbolicLink(link.toPath()) && Files.readSymbolicLink(link.toPath()) == ffmpeg.toPath()) return
            Files.deleteIfExists(link.toPath())
            Files.createSymbolicLink(link.toPath(), Paths.get(ffmpeg.path))
        } catch (e: Exception) {
            throw YoutubeDLException("Cannot link ${link.path} to ${ffmpeg.path}: ${e.message}", e)
        }
    }
}
