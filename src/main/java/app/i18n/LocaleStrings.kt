package app.i18n

import android.content.Context
import java.util.Locale

/* Picks the Korean or English text of a pair, as the app's other files decide the language (a "ko" default locale). */
object LocaleStrings {
    val instance: LocaleStrings get() = this

    @Volatile
    var isKorean = Locale.getDefault().language == "ko"

    fun initPrefs(context: Context) {
        isKorean = Locale.getDefault().language == "ko"
    }

    // "{0}", "{1}"… are filled with the arguments in order.
    fun translate(ko: String, en: String, vararg args: Any?): String {
        var text = if (isKorean) ko else en
        for (i in args.indices) text = text.replace("{$i}", args[i].toString())
        return text
    }
}
