package work

import android.os.Handler
import android.os.Looper
import app.share.BackgroundTask
import app.windowcompat.SongListFetcher
import net.calnovia.calnovia_app.ShareActivity

/* Kind 3: reads the song list of a shared link off the UI thread and hands it to the sheet; a failed read hands on nothing, so the whole link is captured. */
class WorkerTask(val kind: Int, private val activity: ShareActivity, private val url: String) : Runnable {
    override fun run() {
        val songs = try {
            SongListFetcher.fetchSongList(activity, url)
        } catch (e: Exception) {
            null
        }
        Handler(Looper.getMainLooper()).post(BackgroundTask(activity, songs, url, 3))
    }
}
