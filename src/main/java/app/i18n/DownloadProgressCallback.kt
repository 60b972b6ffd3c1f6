/*
 * Handles each download progress report. It takes a title once from a "Destination:" line and
 * posts a notification only when the whole-number percent changes. It then forwards the raw
 * progress to the service's event stream. The last shown percent is kept on the service, so every
 * callback of that service shares it.
 */
package app.i18n

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import java.io.File
import kotlin.jvm.internal.Ref
import net.calnovia.calnovia_app.DownloadService

class DownloadProgressCallback(private val titleHolder: Ref.ObjectRef<String>, private val service: DownloadService) : (Float, Long, String) -> Unit {
    override fun invoke(progress: Float, @Suppress("UNUSED_PARAMETER") etaSec: Long, line: String) {
        if (titleHolder.element.isEmpty() && line.contains("Destination:")) {
            // 진행 줄에 "Destination:" 이 있으면 그 뒤의 경로에서 제목을 얻는다.
            titleHolder.element = File(line.substringAfter("Destination:").trim()).nameWithoutExtension
        }
        val pct = progress.toInt()
        // Caps the percent at 100. For example, progress 37.9 gives 37, so notify runs once per
        // whole-percent step rather than on every report.
        val pctIdx = pct.coerceAtMost(100)
        if (pctIdx != service.lastPercent) {
            service.lastPercent = pctIdx

            // 아래 진행 상황(‘알림’)을 보여주기 위해 작업 표시줄에다가 알림을 보낸다.(아래로 내려서 확인)
            val label = LocaleStrings.instance.translate("받는 중 {0}%", "Downloading {0}%", pctIdx)
            val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A failed notify is only logged, so the progress event below is still sent.
            try {
                nm.notify(
                    1,
                service.buildNotification(
                    if (titleHolder.element.isNotEmpty()) titleHolder.element else "CalnoVia",
                    label,
                    pctIdx,
                    true,
                    DownloadService.CHANNEL_DOWNLOAD
                )
              )

              if(pctIdx == 0 || pctIdx == 100) Log.i("CalnoVia", "[CalnoVia] 알림: 받는 중 $pctIdx% 보냄")
            } catch(ex: Exception) {
              Log.i("CalnoVia", "[CalnoVia] 알림: 받는 중 알림 실패 $ex")

            }
        }

        service.sendEvent(mapOf(
            "event" to "progress",
            "p" to progress.toDouble(),
            "line" to line,
            "title" to titleHolder.element
        ))
    }
}
