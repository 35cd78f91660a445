package one.wabbit.japanese

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.intl.LocaleList

/** Shapes CJK text with Japanese glyphs. */
val Japanese = LocaleList("ja")

/** The locale that shapes text of a lesson [language] ("ja", "vi"). */
fun localeOf(language: String): LocaleList = if (language == "ja") Japanese else LocaleList(language)

/** [text] of a lesson in [language], tagged with that language's locale. */
fun lessonText(text: String, language: String): AnnotatedString =
    AnnotatedString(text, SpanStyle(localeList = localeOf(language)))

/** Japanese text, shaped with Japanese glyphs; called as `ja(text)` or `text.ja()`. */
val ja: String.() -> AnnotatedString = { lessonText(this, "ja") }
