/*
 * Shows a modal bottom sheet for the last entry of a caller-owned stack of sheet items and lets
 * the user drill deeper, for example from a word into one of its kanji, by pushing onto that same
 * stack. ItemSheet reads the top entry, draws a header with back and close controls, picks one
 * content composable by item type inside a crossfade, and then hands the same item to Actions,
 * which builds the buttons allowed by the SheetRules flags. Pushes, pops and action taps all pass
 * through a guard that ignores taps for SHEET_GUARD_MS after each new top item appears. The stack
 * is the only navigation state: callers own it, and the sheet mutates it in place. MarkedLine and
 * GrammarChip are public helpers that do not depend on the stack.
 */
package one.wabbit.japanese

import android.os.SystemClock
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/** How long after a new sheet level appears taps on its controls are ignored. */
private const val SHEET_GUARD_MS = 400L

/**
 * A bottom sheet showing the top item of [stack]. Back pops one level of the
 * stack; the close control dismisses the whole sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemSheet(
    stack: SnapshotStateList<SheetItem>,
    rules: SheetRules,
    book: GrammarBook,
    model: StudyViewModel,
    lines: (Lesson) -> List<Lesson>,
    onPlay: (Lesson) -> Unit,
    onOpenPage: (Route) -> Unit,
    onReport: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // With an empty stack nothing is composed, not even the sheet, so a caller must push at least
    // one item before the sheet can appear.
    val current = stack.lastOrNull() ?: return
    // One sheet state is remembered for every level, so pushing or popping only swaps the content
    // and never reopens the sheet.
    val state = rememberModalBottomSheetState()
    // Taps within SHEET_GUARD_MS of a new level appearing are ignored.
    val settle = remember { mutableLongStateOf(0L) }
    // Keyed on the top item, this effect runs again on every push or pop and moves the deadline
    // forward; a level that appears at uptime 10_000 accepts taps from 10_400 on.
    LaunchedEffect(current) {
        settle.longValue = SystemClock.uptimeMillis() + SHEET_GUARD_MS
    }
    // The check runs when the wrapped lambda is invoked, not when it is built, so one guard serves
    // every button and reads the latest deadline.
    val guarded: (() -> Unit) -> (() -> Unit) = { act ->
        {
            // The uptime clock only moves forward, so changes to the wall clock cannot stretch or
            // skip the guard window.
            if (SystemClock.uptimeMillis() >= settle.longValue) {
                act()
            }
        }
    }
    // Swipe-down and scrim taps go straight to onDismiss, so they close the whole sheet; only the
    // back arrow pops a single level.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = Space.m)
                .testTag("item-sheet"),
        ) {
            // Back pops one level of the sheet stack; close dismisses the
            // whole sheet. The kind line names what is shown.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Space.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back arrow exists only when a lower level exists to return to; otherwise a
                // spacer keeps the kind label at a similar indent.
                if (stack.size > 1) {
                    // Popping changes the top item, which restarts the guard window for the level
                    // underneath.
                    IconButton(
                        onClick = guarded { stack.removeAt(stack.lastIndex) },
                        modifier = Modifier.testTag("sheet-back"),
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = stringResource(R.string.sheet_back),
                        )
                    }
                } else {
                    // A small spacer stands in for the missing back arrow.
                    Spacer(Modifier.width(Space.s))
                }
                // weight(1f) lets the label take all free width and pushes the close button to the
                // far end.
                Text(
                    text = kindOf(current),
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = Space.s),
                    style = Roles.meta,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Close is not guarded, so the sheet can be dismissed even during the settle
                // window.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("sheet-close"),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(R.string.sheet_close),
                    )
                }
            }
            // The content lambda uses its own item parameter rather than current, so the outgoing
            // level keeps drawing its own item during the 150 ms crossfade.
            AnimatedContent(
                targetState = current,
                transitionSpec = {
                    fadeIn(tween(150)) togetherWith fadeOut(tween(150))
                },
                label = "sheet",
            ) { item ->
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The content scrolls; the actions below stay in place.
                    Column(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = Space.gutter),
                    ) {
                        // The when covers each SheetItem subtype. Both drill-down callbacks build
                        // a guarded lambda and invoke it at once, so the time check happens at the
                        // moment of the tap.
                        when (item) {
                            is SheetItem.WordAt -> WordContent(
                                item, rules, model, onOpenKanji = { kanji ->
                                    guarded { stack.add(SheetItem.Kanji(kanji)) }()
                                },
                            )
                            is SheetItem.Kanji -> KanjiSheetContent(item.char, model, model.corpusOrNull())
                            is SheetItem.Grammar ->
                                GrammarContent(item, book, rules)
                            is SheetItem.Sentence -> SentenceContent(
                                item.lesson, rules, onWord = { index ->
                                    guarded { stack.add(SheetItem.WordAt(item.lesson, index)) }()
                                },
                            )
                            is SheetItem.Lines -> LinesContent(
                                item.lesson, lines(item.lesson),
                            )
                        }
                    }
                    // Actions sits outside the scrolling column, so its buttons stay pinned under
                    // long content; it gets the same guard as the drill-down taps.
                    Actions(
                        item, rules, book, guarded, onPlay, onOpenPage, onReport,
                    )
                }
            }
        }
    }
}

/** What kind of item this is, in the same words on every surface. */
private fun kindOf(item: SheetItem): String = when (item) {
    is SheetItem.WordAt -> "Word"
    is SheetItem.Grammar -> "Grammar"
    is SheetItem.Sentence -> "Sentence"
    is SheetItem.Lines -> "Scene so far"
    is SheetItem.Kanji -> "Kanji"
}

/**
 * Shows one word of a lesson, picked by index, with its readings, gloss, senses and kanji chips,
 * and a note if the word was marked.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WordContent(
    at: SheetItem.WordAt,
    rules: SheetRules,
    model: StudyViewModel,
    onOpenKanji: (String) -> Unit,
) {
    // An index outside the word list shows no content; Actions does the same getOrNull lookup, so
    // it also adds no word buttons.
    val word = at.lesson.words.getOrNull(at.index) ?: return
    val colors = MaterialTheme.colorScheme
    // The Japanese-only parts below (reading, romaji, dictionary form, kanji chips) all depend on
    // this language check.
    val ja = at.lesson.language == "ja"
    // Keyed on the word, so the expanded meanings collapse again whenever a different word is
    // shown.
    val showAllMeanings = remember(word) { mutableStateOf(false) }
    // The sentence the word came from, on one line.
    Text(
        text = lessonText(at.lesson.text, at.lesson.language),
        style = Roles.meta,
        color = colors.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    // Bottom alignment lines up the smaller reading and romaji with the baseline area of the large
    // surface text.
    Row(
        modifier = Modifier.padding(top = Space.s),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = lessonText(word.surface, at.lesson.language),
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.testTag("word-surface"),
        )
        // At most one of these two branches runs, which is why both can share the "word-reading"
        // tag.
        when {
            // A reading equal to the surface, as for a word written only in kana, would repeat the
            // headline, so it is left out.
            ja && word.reading.isNotEmpty() && word.reading != word.surface -> Text(
                text = ja(word.reading),
                modifier = Modifier
                    .padding(start = Space.s, bottom = Space.xs)
                    .testTag("word-reading"),
                style = Roles.body,
                color = colors.onSurfaceVariant,
            )
            // For languages other than Japanese, or when no distinct reading exists, the IPA is
            // shown between slashes when there is one.
            word.ipa.isNotEmpty() -> Text(
                text = buildAnnotatedString { append("/${word.ipa}/") },
                modifier = Modifier
                    .padding(start = Space.s, bottom = Space.xs)
                    .testTag("word-reading"),
                style = Roles.body,
                color = colors.onSurfaceVariant,
            )
        }
        // Romaji is independent of the reading branch, so a Japanese word can show both.
        if (ja && word.romaji.isNotEmpty()) {
            Text(
                text = word.romaji,
                modifier = Modifier
                    .padding(start = Space.s, bottom = Space.xs)
                    .testTag("word-romaji"),
                style = Roles.supporting,
                color = colors.onSurfaceVariant,
            )
        }
    }
    // The polite live region lets screen readers announce the new gloss when the sheet switches
    // words.
    Text(
        text = word.gloss,
        style = Roles.title,
        modifier = Modifier
            .padding(top = Space.xs)
            .testTag("word-gloss")
            .semantics { liveRegion = LiveRegionMode.Polite },
    )
    // Shown when the dictionary form differs from the surface form.
    if (ja && word.lemma.isNotBlank() && word.lemma != word.surface) {
        // Only the lemma span carries the Japanese locale; the "Dictionary form " prefix keeps the
        // default locale.
        Text(
            text = buildAnnotatedString {
                append("Dictionary form ")
                withStyle(SpanStyle(localeList = Japanese)) { append(word.lemma) }
            },
            style = Roles.supporting,
            color = colors.onSurfaceVariant,
            modifier = Modifier.padding(top = Space.xs),
        )
    }
    // The sense used in this sentence, then some of the others.
    val mine = word.sense
    val others = word.otherSenses
    // The divider and the senses block appear only when there is at least one sense to list.
    if (mine != null || others.isNotEmpty()) {
        HorizontalDivider(
            modifier = Modifier.padding(vertical = Space.s),
            color = colors.outlineVariant,
        )
        // Glosses of the in-context sense are joined with "; " after a dimmed prefix.
        if (mine != null) {
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = colors.onSurfaceVariant)) {
                        append("In this sentence  ")
                    }
                    append(mine.glosses.joinToString("; "))
                },
                style = Roles.supporting,
                modifier = Modifier.testTag("word-sense"),
            )
        }
        // Collapsed with an in-context sense, no other senses show; collapsed without one, the
        // first 2 show; expanded, up to 6 show in either case.
        val shown = if (showAllMeanings.value) others.take(6)
        else if (mine == null) others.take(2) else emptyList()
        shown.forEach { sense ->
            Text(
                text = sense.glosses.joinToString("; "),
                style = Roles.supporting,
                modifier = Modifier.padding(top = Space.xs),
            )
        }
        // The toggle appears only if expanding would reveal more: with an in-context sense, any
        // other sense is enough; without one, more than 2 are needed.
        if (others.size > (if (mine == null) 2 else 0)) {
            TextButton(
                onClick = { showAllMeanings.value = !showAllMeanings.value },
                modifier = Modifier.testTag("more-meanings"),
                contentPadding = PaddingValues(horizontal = 0.dp),
            ) {
                // The count is capped at 6 to match take(6); with 9 other senses the label reads
                // "Other meanings (6)".
                Text(
                    if (showAllMeanings.value) "Fewer meanings"
                    else "Other meanings (${others.size.coerceAtMost(6)})",
                )
            }
        }
    }
    // One chip per distinct kanji in the surface form.
    val kanjiHere = if (ja && rules.links && model.kanjiAvailable()) {
        // Each Char is tested for Han script and repeats are merged, so a surface such as "人人"
        // yields a single chip while "大学" yields two.
        word.surface.filter {
            Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN
        }.map { it.toString() }.distinct()
    } else {
        // No chips when the lesson is not Japanese, links are off, or the model reports kanji data
        // as unavailable.
        emptyList()
    }
    // Chips keep a 48dp minimum touch target.
    if (kanjiHere.isNotEmpty()) {
        FlowRow(
            modifier = Modifier.padding(top = Space.s),
            horizontalArrangement = Arrangement.spacedBy(Space.s),
        ) {
            // Tapping a chip goes through onOpenKanji, which ItemSheet guards and turns into a
            // Kanji push.
            kanjiHere.forEach { kanji ->
                val meaning = model.kanjiMeaning(kanji)
                // With no known meaning the chip label is just the character; otherwise the
                // character is followed by two spaces and the meaning.
                AssistChip(
                    onClick = { onOpenKanji(kanji) },
                    label = { Text(ja(meaning?.let { "$kanji  $it" } ?: kanji)) },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("kanji-chip-$kanji"),
                )
            }
        }
    }
    // Marks are keyed by the word's start value, not by the word object; Actions uses the same
    // test to pick its button style.
    if (word.start in rules.marked) {
        MarkedLine("Marked: you didn't know this. It will come up again.")
    }
}

/** A small dot + words — the state never rides on the dot's color alone. */
@Composable
fun MarkedLine(text: String) {
    // The dot is only decoration, and the text alone carries the meaning; its polite live region
    // announces the note when it appears.
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .padding(top = Space.s)
            .testTag("marked-status"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(colors.markLine),
        )
        Spacer(Modifier.width(Space.s))
        Text(
            text = text,
            style = Roles.supporting,
            color = colors.onSurface,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}

/**
 * Draws a grammar point from two sources that may each be missing: the matching annotation in the
 * lesson and the page in the book, both found by item.key.
 */
@Composable
private fun GrammarContent(
    item: SheetItem.Grammar,
    book: GrammarBook,
    rules: SheetRules,
) {
    val colors = MaterialTheme.colorScheme
    // Without a lesson there is no annotation, so the "In this sentence" section is skipped and
    // Actions offers no unclear button.
    val annotation = item.lesson?.grammar?.firstOrNull { it.key == item.key }
    val page = book.pages[item.key]
    // The lesson's language, Japanese when there is no lesson.
    val language = item.lesson?.language ?: "ja"
    // The name falls back from the annotation name to the page title to the raw key, so something
    // is always shown.
    Text(
        text = lessonText(annotation?.name ?: page?.title ?: item.key, language),
        style = MaterialTheme.typography.headlineSmall.copy(localeList = localeOf(language)),
        modifier = Modifier.semantics { heading() }
            .testTag("grammar-name"),
    )
    // The page's summary, else the first sentence of the explanation.
    val summary = page?.summary
        ?: annotation?.explanation?.substringBefore(". ")?.trimEnd('.')?.plus(".")
    // The page summary wins. Otherwise the explanation is cut at the first ". " and a period is
    // added back once, so "Marks the topic. Often contrasts." and "Marks the topic." both become
    // "Marks the topic."
    if (summary != null) {
        Text(
            text = summary,
            style = Roles.supporting,
            color = colors.onSurfaceVariant,
            modifier = Modifier.padding(top = Space.xs),
        )
    }
    // The note and formation are specific to this sentence, so they only appear when the lesson
    // carries this grammar key.
    if (annotation != null) {
        Text(
            text = "In this sentence",
            style = Roles.meta,
            color = colors.onSurfaceVariant,
            modifier = Modifier.padding(top = Space.m),
        )
        Text(
            text = annotation.note,
            style = Roles.body,
            modifier = Modifier
                .padding(top = Space.xs)
                .testTag("grammar-note"),
        )
        // A blank formation is skipped, so no padded empty line appears.
        if (annotation.formation.isNotBlank()) {
            Text(
                text = lessonText(annotation.formation, language),
                style = Roles.supporting,
                color = colors.onSurfaceVariant,
                modifier = Modifier.padding(top = Space.s),
            )
        }
    }
    // The unclear note depends only on the key being in unclearKeys, so it also shows when the
    // sheet has no lesson.
    if (item.key in rules.unclearKeys) {
        MarkedLine(
            "Marked unclear. It will come up again in other sentences.",
        )
    }
}

/**
 * Shows a whole lesson sentence with its headline, optional relationship, tappable words,
 * translation and usage note.
 */
@Composable
private fun SentenceContent(
    lesson: Lesson,
    rules: SheetRules,
    onWord: (Int) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Text(
        text = lesson.headline,
        style = Roles.meta,
        color = colors.onSurfaceVariant,
    )
    // The relationship line only appears for lessons that belong to a set.
    if (lesson.inSet && lesson.relationship.isNotBlank()) {
        Text(
            text = lesson.relationship,
            style = Roles.supporting,
            color = colors.onSurfaceVariant,
            modifier = Modifier.padding(top = Space.xs),
        )
    }
    // Word taps are forwarded only while links are on; with links off a tap does nothing. The
    // forwarded index becomes a WordAt push in ItemSheet.
    Sentence(
        lesson,
        ReadingAid.None,
        rules.links,
        26,
        null,
        emptySet(),
        { if (rules.links) onWord(it) },
        Modifier.padding(top = Space.s),
    )
    Text(
        text = lesson.translation,
        style = Roles.translation,
        modifier = Modifier
            .padding(top = Space.s)
            .testTag("sheet-translation"),
    )
    // A blank usage note adds nothing, and no padding either.
    if (lesson.usageNote.isNotBlank()) {
        Text(
            text = lesson.usageNote,
            style = Roles.supporting,
            color = colors.onSurfaceVariant,
            modifier = Modifier.padding(top = Space.xs),
        )
    }
}

/**
 * Shows a scene's title and setting and then each line the caller passes in, in list order.
 */
@Composable
private fun LinesContent(
    scene: Lesson,
    lines: List<Lesson>,
) {
    val colors = MaterialTheme.colorScheme
    Text(
        text = scene.title,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.semantics { heading() },
    )
    // A blank setting is skipped.
    if (scene.setting.isNotBlank()) {
        Text(
            text = scene.setting,
            style = Roles.body,
            modifier = Modifier.padding(top = Space.xs),
        )
    }
    // For lines in a set the relationship is shown per line below instead.
    if (scene.relationship.isNotBlank() && !scene.inSet) {
        // The scene-level relationship is drawn only for scenes outside a set.
        Text(
            text = scene.relationship,
            style = Roles.supporting,
            color = colors.onSurfaceVariant,
            modifier = Modifier.padding(top = Space.xs, bottom = Space.s),
        )
    }
    // With no lines, this message stands in for the list; the closing caption below is still
    // drawn.
    if (lines.isEmpty()) {
        Text(
            text = "No lines read yet in this scene.",
            style = Roles.supporting,
            color = colors.onSurfaceVariant,
            modifier = Modifier.padding(top = Space.s),
        )
    }
    // mergeDescendants makes accessibility read each line's label, text and relationship as one
    // item.
    lines.forEach { line ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Space.s)
                .semantics(mergeDescendants = true) {},
            verticalAlignment = Alignment.Top,
        ) {
            // Only lines that have a label get the fixed 28dp label column; unlabeled lines start
            // their text at the row edge.
            line.lineLabel?.let { label ->
                Text(
                    text = label,
                    style = Roles.label,
                    color = colors.onSurfaceVariant,
                    modifier = Modifier
                        .width(28.dp)
                        .padding(top = 3.dp),
                )
            }
            Column {
                Text(
                    text = lessonText(line.text, line.language),
                    style = Roles.translation.copy(localeList = localeOf(line.language)),
                )
                // Inside a set the line's own relationship is shown under it, even when the
                // scene-level one was hidden above.
                if (line.inSet) {
                    Text(
                        text = line.relationship,
                        style = Roles.supporting,
                        color = colors.onSurfaceVariant,
                    )
                }
            }
        }
    }
    // This fixed caption closes every scene view, whatever the number of lines.
    Text(
        text = "Original generated scene \u00b7 Model review \u00b7 Human linguistic review pending",
        style = Roles.meta,
        color = colors.onSurfaceVariant,
        modifier = Modifier.padding(top = Space.m),
    )
}

/**
 * Builds the action buttons for the shown item from the SheetRules flags and callbacks, and lays
 * them out only if at least one applies.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Actions(
    item: SheetItem,
    rules: SheetRules,
    book: GrammarBook,
    guarded: (() -> Unit) -> (() -> Unit),
    onPlay: (Lesson) -> Unit,
    onOpen: (Route) -> Unit,
    onReport: (() -> Unit)?,
) {
    // Buttons are collected as composable lambdas first, so an item with no actions emits no row
    // and no padding at all.
    val actions = ArrayList<@Composable () -> Unit>()
    when (item) {
        is SheetItem.WordAt -> {
            // Same lookup as WordContent; an out-of-range index gives no word buttons.
            val word = item.lesson.words.getOrNull(item.index)
            if (word != null) {
                // The mark button needs a mark callback in the rules; both styles call mark(word),
                // and only the look changes once the word's start is in rules.marked.
                rules.mark?.let { mark ->
                    val marked = word.start in rules.marked
                    actions += {
                        // Once marked, the same action stays available as a
                        // text button.
                        if (marked) {
                            TextButton(
                                onClick = guarded { mark(word) },
                                modifier = Modifier.testTag("unknown-word"),
                            ) { UnknownWordLabel() }
                        } else {
                            OutlinedButton(
                                onClick = guarded { mark(word) },
                                modifier = Modifier
                                    .heightIn(min = 48.dp)
                                    .testTag("unknown-word"),
                            ) { UnknownWordOutlinedLabel() }
                        }
                    }
                }
                // The word page is opened by the word's lexeme id, not by its position in the
                // sentence.
                if (rules.links) {
                    actions += {
                        FilledTonalButton(
                            onClick = guarded {
                                onOpen(Route.Word(word.lexeme.id))
                            },
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .testTag("open-page"),
                        ) { WordOpenPageLabel() }
                    }
                }
            }
        }
        is SheetItem.Grammar -> {
            // Same annotation lookup as GrammarContent, so the unclear button exists exactly when
            // the sentence section is shown.
            val annotation =
                item.lesson?.grammar?.firstOrNull { it.key == item.key }
            if (annotation != null) {
                // Like the word mark, the unclear button switches from outlined to text style once
                // the key is in unclearKeys, and calls the same callback.
                rules.unclear?.let { mark ->
                    val marked = item.key in rules.unclearKeys
                    actions += {
                        if (marked) {
                            TextButton(
                                onClick = guarded { mark(annotation) },
                                modifier = Modifier.testTag("unclear"),
                            ) { UnclearLabel() }
                        } else {
                            OutlinedButton(
                                onClick = guarded { mark(annotation) },
                                modifier = Modifier
                                    .heightIn(min = 48.dp)
                                    .testTag("unclear"),
                            ) { UnclearOutlinedLabel() }
                        }
                    }
                }
            }
            // Open page is offered only when links are on and the book really has a page for this
            // key.
            if (rules.links && item.key in book.pages) {
                actions += {
                    FilledTonalButton(
                        onClick = guarded { onOpen(Route.Grammar(item.key)) },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("open-page"),
                    ) { GrammarOpenPageLabel() }
                }
            }
        }
        is SheetItem.Sentence -> {
            // Playback is gated separately from links, so a sentence can offer play with links
            // off.
            if (rules.play) {
                actions += {
                    FilledTonalButton(
                        onClick = guarded { onPlay(item.lesson) },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("sheet-play"),
                    ) { SheetPlayLabel() }
                }
            }
            if (rules.links) {
                actions += {
                    Button(
                        onClick = guarded {
                            // The scene is opened by the lesson's groupId.
                            onOpen(Route.Scene(item.lesson.groupId))
                        },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("open-scene"),
                    ) { SceneOpenLabel() }
                }
            }
        }
        is SheetItem.Kanji -> {
            // A kanji item has at most this one action.
            if (rules.links) {
                actions += {
                    FilledTonalButton(
                        onClick = guarded { onOpen(Route.Kanji(item.char)) },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("open-page"),
                    ) { KanjiOpenPageLabel() }
                }
            }
        }
        is SheetItem.Lines -> {
            // Reporting is offered only for the scene view, and only when the caller supplies
            // onReport; the callback is guarded directly.
            onReport?.let { report ->
                actions += {
                    TextButton(
                        onClick = guarded(report),
                        modifier = Modifier.testTag("report"),
                    ) { ReportLabel() }
                }
            }
        }
    }
    // No actions means no FlowRow, so the sheet ends right after the content.
    if (actions.isEmpty()) {
        return
    }
    // Buttons wrap onto new rows, aligned to the end.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.gutter, vertical = Space.s),
        horizontalArrangement = Arrangement.spacedBy(Space.s, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        // Buttons appear in the order added, so mark or unclear comes before open page, and play
        // before open scene.
        actions.forEach { it() }
    }
}

/**
 * One grammar chip on a sentence row. Selected chips are filled with the
 * mark color and get a thicker outline.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GrammarChip(
    label: String,
    language: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Picks chip colours from the mark pair when selected and from the defaults otherwise; border
    // and colours switch together on the same flag.
    val colors = MaterialTheme.colorScheme
    val chipColors = if (selected) {
        AssistChipDefaults.assistChipColors(
            containerColor = colors.mark,
            labelColor = colors.onMark,
        )
    } else {
        AssistChipDefaults.assistChipColors()
    }
    AssistChip(
        onClick = onClick,
        label = {
            Text(
                text = lessonText(label, language),
                // The label keeps its own language's locale.
                style = Roles.label.copy(localeList = localeOf(language)),
            )
        },
        // 48dp minimum touch target.
        modifier = modifier.heightIn(min = 48.dp),
        colors = chipColors,
        border = if (selected) {
            // A selected chip's 2dp border uses markLine, the same colour as the dot in
            // MarkedLine.
            BorderStroke(2.dp, colors.markLine)
        } else {
            AssistChipDefaults.assistChipBorder(enabled = true)
        },
    )
}
