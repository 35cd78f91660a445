package one.wabbit.japanese

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

private const val WORD = "word"

private val Vietnamese = LocaleList("vi")

/**
 * A [Lesson] sentence with tappable words, optional readings set as inline ruby, and
 * mark boxes and underlines drawn behind the text.
 */
@Composable
fun Sentence(
    lesson: Lesson,
    aid: ReadingAid,
    revealed: Boolean,
    fontSize: Int,
    selected: Int?,
    marked: Set<Int>,
    onWord: (Int) -> Unit,
    modifier: Modifier = Modifier,
    dimmed: Set<Int> = emptySet(),
    furiganaWords: Set<Int> = emptySet(),
    /**
     * Whether the mark boxes are drawn while the sentence isn't revealed.
     */
    showMarks: Boolean = revealed,
    meaning: (Word) -> String = { "Meaning of ${it.surface}" },
) {
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()

    // Vietnamese lessons are shaped with a Vietnamese locale, everything else as Japanese.
    val sentenceLocales = if (lesson.language == "vi") Vietnamese else Japanese
    val sentenceStyle = TextStyle(
        color = colors.onSurface,
        fontSize = fontSize.sp,
        letterSpacing = 0.sp,
        localeList = sentenceLocales,
    )
    // The reading in ruby, at about 0.4× the sentence size.
    val rubyStyle = TextStyle(
        color = colors.onSurfaceVariant,
        fontSize = (fontSize * 0.4f).coerceAtLeast(12f).sp,
        letterSpacing = 0.sp,
        localeList = Japanese,
    )
    // Romaji uses the ruby size, without the Japanese locale.
    val romajiStyle = rubyStyle.copy(localeList = null)

    // Measured once per text, language, size and density. The ruby height comes from a fixed kana
    // sample, so it doesn't depend on the reading.
    val rubyMetrics = remember(lesson.text, lesson.language, fontSize, density) {
        val text = measurer.measure(lesson.text, sentenceStyle, softWrap = false, maxLines = 1)
        val ruby = measurer.measure("きょう", rubyStyle, softWrap = false, maxLines = 1)
        RubyMetrics(
            with(density) { fontSize.sp.toPx() },
            text.firstBaseline,
            text.size.height - text.firstBaseline,
            ruby.size.height.toFloat(),
            with(density) { (fontSize * 0.22f).sp.toPx() },
        )
    }

    val currentOnWord by rememberUpdatedState(onWord)
    // Rebuilt on every composition. Each key must match the one passed to appendInlineContent, or
    // the placeholder stays empty.
    val placeholders = mutableMapOf<String, InlineTextContent>()

    // Build the sentence as an annotated string: every word carries a word annotation,
    // words with a reading become inline ruby placeholders.
    // Words set as ruby, in the order of their placeholders.
    val ruby = mutableListOf<Int>()
    val text = buildAnnotatedString {
        val styleIndex = pushStyle(SpanStyle(localeList = sentenceLocales))
        var cursor = 0
        try {
            lesson.words.forEachIndexed { i, word ->
                val start = lesson.text.offsetByCodePoints(0, word.start)
                // Word start and end count code points, so they are turned into UTF-16 offsets
                // here. A character outside the BMP counts 1 in the word but 2 in the string.
                val end = lesson.text.offsetByCodePoints(0, word.end)
                // A word overlapping text already appended is skipped.
                if (start < cursor) return@forEachIndexed
                append(lesson.text.substring(cursor, start))
                // The annotation item is the word index as a string. wordSegments and wordAt parse
                // it back.
                pushStringAnnotation(WORD, i.toString())
                // With reading aids off, words in the furigana set still get furigana.
                val effectiveAid =
                    if (aid == ReadingAid.None && i in furiganaWords) ReadingAid.Furigana
                    else aid
                val annotation = when (effectiveAid) {
                    // Furigana applies only to words flagged ruby. Romaji applies to any word with
                    // a non-empty romaji.
                    ReadingAid.Furigana -> word.reading.takeIf { word.ruby }
                    ReadingAid.Romaji -> word.romaji.takeIf { it.isNotEmpty() }
                    ReadingAid.None -> null
                }
                if (annotation != null) {
                    val key = "ruby-$i"
                    // The placeholder is as wide as the wider of word and reading, plus a gap.
                    val annotationStyle = if (effectiveAid == ReadingAid.Furigana) rubyStyle else romajiStyle
                    val wordWidth = measurer.measure(word.surface, sentenceStyle, softWrap = false).size.width
                    val annotationWidth = measurer.measure(annotation, annotationStyle, softWrap = false).size.width
                    val gap = with(density) {
                        (if (effectiveAid == ReadingAid.Furigana) 2.dp else 6.dp).toPx()
                    }
                    // For example, a 40px word under a 50px reading with a 4px gap gives 54px, so
                    // the reading never spills into its neighbours.
                    val width = maxOf(wordWidth, annotationWidth) + gap
                    placeholders[key] = InlineTextContent(
                        Placeholder(
                            (width / rubyMetrics.font).em,
                            (rubyMetrics.placeholder / rubyMetrics.font).em,
                            PlaceholderVerticalAlign.AboveBaseline,
                        ),
                    ) {
                        // Reads currentOnWord at tap time, so a new onWord applies without
                        // rebuilding the placeholder.
                        RubyWord(
                            word.surface, annotation, effectiveAid == ReadingAid.Furigana,
                            sentenceStyle, annotationStyle, rubyMetrics.overlap, revealed,
                        ) { currentOnWord(i) }
                    }
                    // The alternate text is the word's surface, so the annotation and the plain
                    // text still hold the word itself.
                    appendInlineContent(key, word.surface)
                    // Placeholder rects come back in text order, so a word's position in this list
                    // is also its index in placeholderRects.
                    ruby += i
                } else {
                    append(lesson.text.substring(start, end))
                }
                // Closes the word annotation pushed above, so the next gap text carries none.
                pop()
                cursor = end
            }
            // Appends the text after the last word, or the whole text when there are no words.
            append(lesson.text.substring(cursor))
        } finally {
            // Closes the locale style even if a word's offsets throw, so the builder is never left
            // with an open style.
            pop(styleIndex)
        }
    }

    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // The layout arrives after composition; one measured from a previous text is ignored.
    val current = layout?.takeIf { it.layoutInput.text == text }
    // Segments are recomputed only when a layout of the current text arrives. Until then they are
    // empty and nothing is drawn.
    val segments = remember(current) {
        current?.let { wordSegments(it, ruby) } ?: emptyList()
    }

    val wordUnderline = colors.wordUnderline
    val markLine = colors.markLine
    val mark = colors.mark
    val secondaryContainer = colors.secondaryContainer
    val tertiaryContainer = colors.tertiaryContainer

    // Every line gets the height of a ruby line, with its text aligned to the bottom.
    val lineHeightStyle = sentenceStyle.copy(
        lineHeight = (rubyMetrics.line / rubyMetrics.font).em,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Bottom,
            trim = LineHeightStyle.Trim.None,
        ),
        lineBreak = LineBreak.Heading,
    )
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .testTag("sentence")
            .drawBehind {
                val result = current ?: return@drawBehind
                // Hidden sentences draw mark boxes only with showMarks, and never underlines.
                if (!revealed && !showMarks) return@drawBehind
                val padding = 3.dp.toPx()
                // Dimmed words that are neither selected nor marked.
                segments.filter { it.word in dimmed && it.word != selected && it.word !in marked }
                    .forEach { segment ->
                        val baseline = result.getLineBaseline(segment.line)
                        // A ruby word's box starts at its placeholder top so it covers the
                        // reading. Other words start 0.92 ascent above the baseline.
                        val top = segment.top ?: (baseline - rubyMetrics.ascent * 0.92f)
                        drawRoundRect(
                            color = tertiaryContainer,
                            topLeft = Offset(segment.left - padding, top),
                            size = Size(
                                segment.right - segment.left + 2 * padding,
                                baseline + rubyMetrics.descent * 0.85f - top,
                            ),
                            cornerRadius = CornerRadius(6.dp.toPx()),
                        )
                    }
                // The selected word, unless it is marked.
                segments.filter { it.word == selected && it.word !in marked }
                    .forEach { segment ->
                        val baseline = result.getLineBaseline(segment.line)
                        val top = segment.top ?: (baseline - rubyMetrics.ascent * 0.92f)
                        drawRoundRect(
                            color = secondaryContainer,
                            topLeft = Offset(segment.left - padding, top),
                            size = Size(
                                segment.right - segment.left + 2 * padding,
                                baseline + rubyMetrics.descent * 0.85f - top,
                            ),
                            cornerRadius = CornerRadius(6.dp.toPx()),
                        )
                    }
                // Marked words; a marked word that is also selected gets an outline.
                segments.filter { it.word in marked }
                    .forEach { segment ->
                        val baseline = result.getLineBaseline(segment.line)
                        val top = segment.top ?: (baseline - rubyMetrics.ascent * 0.92f)
                        val size = Size(
                            segment.right - segment.left + 2 * padding,
                            baseline + rubyMetrics.descent * 0.85f - top,
                        )
                        drawRoundRect(
                            color = mark,
                            topLeft = Offset(segment.left - padding, top),
                            size = size,
                            cornerRadius = CornerRadius(6.dp.toPx()),
                        )
                        // Only a marked word that is also selected gets the outline, drawn over
                        // its fill.
                        if (segment.word != selected) return@forEach
                        drawRoundRect(
                            color = markLine,
                            topLeft = Offset(segment.left - padding, top),
                            size = size,
                            cornerRadius = CornerRadius(6.dp.toPx()),
                            style = Stroke(2.dp.toPx()),
                        )
                    }
                if (!revealed) return@drawBehind
                // Underlines below every word wide enough to carry one.
                val inset = 2.dp.toPx()
                // The underline sits at least 3dp below the baseline, e.g. 4.8px for a 40px font.
                val drop = maxOf(3.dp.toPx(), rubyMetrics.font * 0.12f)
                segments.forEach { segment ->
                    if (segment.right - segment.left <= 2 * inset) return@forEach
                    val isMarked = segment.word in marked
                    val y = result.getLineBaseline(segment.line) + drop
                    drawLine(
                        color = if (isMarked) markLine else wordUnderline,
                        start = Offset(segment.left + inset, y),
                        end = Offset(segment.right - inset, y),
                        strokeWidth = (if (isMarked) 2.5 else 1.5).dp.toPx(),
                    )
                }
            }
            .pointerInput(lesson.id, revealed, aid, fontSize) {
                // Taps do nothing until the sentence is revealed.
                if (!revealed) return@pointerInput
                detectTapGestures(onTap = { position ->
                    layout?.takeIf { it.layoutInput.text.text == text.text }?.let { current ->
                        wordAt(current, position)?.let { currentOnWord(it) }
                    }
                })
            }
            .semantics {
                // Once revealed, each word's meaning is offered as an accessibility action.
                if (revealed) {
                    // Returning true reports the action as handled.
                    customActions = lesson.words.mapIndexed { i, word ->
                        CustomAccessibilityAction(meaning(word)) { currentOnWord(i); true }
                    }
                }
                if (marked.isNotEmpty()) {
                    // Indices are listed in order, and any with no word are dropped.
                    stateDescription = "Marked: " + marked.sorted()
                        .mapNotNull { lesson.words.getOrNull(it)?.surface }.joinToString(", ")
                }
            },
        inlineContent = placeholders,
        onTextLayout = { layout = it },
        style = lineHeightStyle,
    )
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun RubyWord(
    surface: String,
    reading: String,
    furigana: Boolean,
    surfaceStyle: TextStyle,
    readingStyle: TextStyle,
    overlap: Float,
    revealed: Boolean,
    onTap: () -> Unit,
) {
    // The reading above the word; the word is the last child so its baseline can be aligned.
    Layout(
        content = {
            if (furigana) {
                Text(reading.ja(), softWrap = false, maxLines = 1, style = readingStyle)
            } else {
                Text(reading, softWrap = false, maxLines = 1, style = readingStyle)
            }
            Text(surface.ja(), softWrap = false, maxLines = 1, style = surfaceStyle)
        },
        modifier = Modifier
            .fillMaxSize()
            .semantics { invisibleToUser() } // the sentence describes its words
            .clickable(interactionSource = null, indication = null, enabled = revealed, onClick = onTap),
        measurePolicy = remember(overlap) {
            MeasurePolicy { measurables, constraints ->
                val ruby = measurables[0].measure(Constraints())
                val body = measurables[1].measure(Constraints())
                // Fills the placeholder, since fillMaxSize passes its size as the max constraints.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    // The word's baseline sits on the bottom edge, the reading overlaps its top by [overlap].
                    val top = constraints.maxHeight - body[FirstBaseline]
                    // The word and the reading are both centered in the placeholder width.
                    body.place((constraints.maxWidth - body.width) / 2, top)
                    ruby.place(
                        (constraints.maxWidth - ruby.width) / 2,
                        top + overlap.roundToInt() - ruby.height,
                    )
                }
            }
        },
    )
}

/**
 * Where each word was laid out, one segment per word and line. Ruby words take the rect
 * of their placeholder, other words the joined boxes of their visible characters.
 */
private fun wordSegments(layout: TextLayoutResult, placeableWords: List<Int>): List<WordSegment> {
    val text = layout.layoutInput.text
    val segments = mutableListOf<WordSegment>()
    text.getStringAnnotations(WORD, 0, text.length).forEach { annotation ->
        val word = annotation.item.toInt()
        // Only ruby words have a position in placeholderRects. If that rect is missing or null,
        // the word falls back to its character boxes below.
        val rect = placeableWords.indexOf(word).takeIf { it >= 0 }
            ?.let { layout.placeholderRects.getOrNull(it) }
        if (rect != null) {
            segments += WordSegment(
                word, layout.getLineForOffset(annotation.start), rect.left, rect.right, rect.top,
            )
            return@forEach
        }
        // Join the visible characters of each line into one segment.
        var offset = annotation.start
        // Walks every character of the word. A word that wraps gets one segment per line.
        while (offset < annotation.end) {
            val box = layout.getBoundingBox(offset)
            // Zero-width boxes are skipped so they don't stretch a segment.
            if (box.width <= 0f) { offset++; continue }
            val line = layout.getLineForOffset(offset)
            // Only the last segment can grow, since a word's characters are visited in order.
            val extend = segments.lastOrNull()
                ?.takeIf { it.word == word && it.line == line }
            if (extend != null) {
                segments[segments.lastIndex] = extend.copy(
                    left = minOf(extend.left, box.left), right = maxOf(extend.right, box.right),
                )
            } else {
                segments += WordSegment(word, line, box.left, box.right, null)
            }
            offset++
        }
    }
    return segments
}

/** The index of the word whose character lies under [point], if any. */
private fun wordAt(layout: TextLayoutResult, point: Offset): Int? {
    val text = layout.layoutInput.text

    // Whether the character at [offset] has a visible box containing the point.
    fun hit(offset: Int): Boolean {
        // Guards the earlier offset, which can be -1, and the end of the text.
        if (offset < 0 || offset >= text.length) return false
        val box = layout.getBoundingBox(offset)
        return box.width > 0f && box.contains(point)
    }

    var offset = layout.getOffsetForPosition(point)
    // Past the middle of a character the reported offset is the next one, so the previous one is tried too.
    if (!hit(offset)) {
        offset--
        if (!hit(offset)) return null
    }
    // Text outside any word, or an item that isn't a number, yields null.
    return text.getStringAnnotations(WORD, offset, offset + 1).firstOrNull()?.item?.toIntOrNull()
}

/**
 * Ruby metrics: the placeholder height is [ascent] - [overlap] + [reading], and a full line adds
 * [descent] to it.
 */
private data class RubyMetrics(
  val font: Float,
  val ascent: Float,
  val descent: Float,
  val reading: Float,
  val overlap: Float,
) {
  val placeholder: Float
    get() = ascent - overlap + reading

  val line: Float
    get() = placeholder + descent
}

/**
 * Refers to its word and line by index rather than by object; top may be null.
 */
private data class WordSegment(
    val word: Int,
    val line: Int,
    val left: Float,
    val right: Float,
    val top: Float?,
)
