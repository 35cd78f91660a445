/*
 * Builds the Library screen: a top bar with a back button, a row of tabs, and one scrolling list
 * for whichever tab the caller has selected. The tab is owned by the caller, which passes it in
 * through tab and receives changes through onTab. LibraryScreen fetches the knowledge report once
 * per visit and hands it to the Words and Grammar tabs, while the Scenes and Kanji tabs read the
 * corpus and model directly. The Words tab opens with skillsSummary (fluency plus one row per
 * skill) and then lists estimates through ItemRow, which draws each mastery value with
 * ProbabilityBar. mixed tags runs of the course's script with its locale wherever estimate text is
 * shown.
 */
package one.wabbit.japanese

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** A probability as a whole percentage; a dash when it is undefined. */
private fun percent(p: Double): String =
    if (p.isNaN()) "\u2013" else "${(100 * p).roundToInt()}%"

/**
 * Tags every run of the course language's script with that language's
 * locale, leaving the surrounding text as it is.
 */
private fun mixed(text: String, language: String): AnnotatedString {
    // For "vi", a match is a whole run of letters and combining marks that contains at least one
    // character from the given range, so the entire word is tagged rather than just that
    // character. For any other language, a match is a maximal run of characters from the listed
    // ranges.
    val script = Regex(
        if (language == "vi") "[\\p{L}\\p{M}]*[\\u00C0-\\u1EF9][\\p{L}\\p{M}]*"
        else "[\\u3005\\u3040-\\u30ff\\u3400-\\u9fff]+"
    )
    // i marks where the not-yet-appended text begins. Each match first appends the plain gap
    // before it, then the match under the locale span. Example: with a single match over indices
    // 2..3 of a 6-character text, indices 0..1 go in plain, 2..3 styled, i becomes 4, and the tail
    // is added afterwards.
    var i = 0
    return buildAnnotatedString {
        for (m in script.findAll(text)) {
            append(text.substring(i, m.range.first))
            withStyle(SpanStyle(localeList = localeOf(language))) { append(m.value) }
            i = m.range.last + 1
        }
        // Appends whatever follows the last match; when nothing matches, this is the whole text,
        // unstyled.
        append(text.substring(i))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    model: StudyViewModel,
    corpus: Corpus,
    tab: LibraryTab,
    onTab: (LibraryTab) -> Unit,
    onOpen: (Route) -> Unit,
    onBack: () -> Unit,
) {
    // The Kanji tab is dropped when model.kanjiAvailable() is false; every other tab is always
    // offered, in enum order.
    val tabs = LibraryTab.entries.filter { it != LibraryTab.Kanji || model.kanjiAvailable() }
    // One fetch per screen visit; a failure is kept so the tab can say so.
    val report by produceState<Result<KnowledgeReport?>?>(null, model) {
        // The state has three shapes: null while the fetch runs, a success holding the report
        // (which may itself be null), or a failure holding what the call threw. Keying on model
        // restarts the fetch only if the model instance changes.
        value = runCatching { model.knowledge() }
    }

    Scaffold(topBar = {
        Column {
            TopAppBar(
                title = { Text("Library") },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("library-back")) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
            // If the selected tab has been filtered out, indexOf returns -1; coercing to 0 puts
            // the indicator on the first tab instead of passing an invalid index.
            PrimaryTabRow(selectedTabIndex = tabs.indexOf(tab).coerceAtLeast(0)) {
                tabs.forEach { t ->
                    Tab(
                        selected = t == tab,
                        onClick = { onTab(t) },
                        modifier = Modifier.testTag("tab-${t.name.lowercase()}"),
                        text = { Text(t.label) },
                    )
                }
            }
        }
    }) { inner ->
        val pad = PaddingValues(
            start = Space.gutter,
            top = inner.calculateTopPadding() + Space.s,
            end = Space.gutter,
            bottom = Space.l,
        )
        // Words gets the whole Result so it can tell loading apart from failure. Grammar gets only
        // the report or null, so while loading or after a failure it still lists every page, just
        // without estimates.
        when (tab) {
            LibraryTab.Words -> WordsTab(model, corpus, report, pad, onOpen)
            LibraryTab.Grammar -> GrammarTab(model, corpus, report?.getOrNull(), pad, onOpen)
            LibraryTab.Scenes -> ScenesTab(model, corpus, pad, onOpen)
            LibraryTab.Kanji -> KanjiTab(model, corpus, pad, onOpen)
        }
    }
}

@Composable
private fun WordsTab(
    model: StudyViewModel,
    corpus: Corpus,
    report: Result<KnowledgeReport?>?,
    pad: PaddingValues,
    onOpen: (Route) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The locale for text tagging comes from the first lesson, falling back to "ja" when the
    // course has no lessons.
    val lang = corpus.lessons.firstOrNull()?.language ?: "ja"
    // Meaning id to lexeme id, across all of the course's words.
    val lexemeOf = remember(corpus) {
        // associate keeps the last pair for a repeated meaning id, so a meaning shared by two
        // words points to the later word's lexeme.
        corpus.lessons.flatMap { it.words }.associate { it.meaning.id to it.lexeme.id }
    }
    // Saved state, so the search text and the expanded list survive configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    var allWords by rememberSaveable { mutableStateOf(false) }

    val r = report?.getOrNull()
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("knowledge-screen"),
        contentPadding = pad,
    ) {
        // Three cases. A null report means the fetch hasn't finished. A null r means the fetch
        // either threw (isFailure) or returned no report. Otherwise the full page is built.
        when {
            report == null -> item {
                Text(
                    "Loading\u2026",
                    style = Roles.supporting,
                    color = scheme.onSurfaceVariant,
                )
            }
            r == null -> item {
                Text(
                    if (report.isFailure)
                        "The estimates couldn't be computed. Your progress is safe; try again later."
                    else
                        "Your course is still loading.",
                    style = Roles.supporting,
                    color = scheme.onSurfaceVariant,
                )
            }
            else -> {
                skillsSummary(r)
                // The edge of your knowledge leads the page.
                if (r.edge.isNotEmpty()) {
                    item {
                        Section(
                            "On the edge",
                            "Where one more exposure is worth the most.",
                        )
                    }
                    // EdgeItem is built once for the whole section and then invoked with the item
                    // scope and index for each row.
                    val edge = EdgeItem(r.edge, lang, corpus, onOpen, lexemeOf)
                    // Keys must be unique within the list, so each edge entry's kc has to differ
                    // from every other's; keying on it lets rows keep their identity when the
                    // order changes.
                    items(r.edge.size, key = { "edge-${r.edge[it].estimate.kc}" }) { i -> edge(this, i) }
                }

                // Words met at least once, narrowed by the search.
                val words = r.words.filter { it.observations > 0 }
                // A blank query keeps every met word; otherwise a word matches on a
                // case-insensitive substring of its label or its detail. sortedBy on mastered is
                // ascending and stable, so the weakest words come first and ties keep their report
                // order.
                val filtered = words.filter {
                    query.isBlank() ||
                        it.info.label.contains(query, ignoreCase = true) ||
                        it.info.detail.contains(query, ignoreCase = true)
                }.sortedBy { it.mastered }

                item {
                    Section(
                        "Words you have met · ${filtered.size}",
                        "Reading, weakest first.",
                    )
                }
                item {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth().padding(bottom = Space.s)
                            .testTag("word-search"),
                        label = { Text("Search words and meanings") },
                        singleLine = true,
                    )
                }
                // The list is cut to 30 only when it is collapsed and there is no search; any
                // search shows every match. Example: 45 met words and no query give 30 rows and a
                // "Show all 45" button.
                val limit = if (allWords || query.isNotBlank()) filtered else filtered.take(30)
                items(limit.size, key = { "word-${limit[it].kc.item.id}" }) { i ->
                    val e = limit[i]
                    // A word whose meaning id is missing from lexemeOf gets no click action, so
                    // its row is neither clickable nor shows a chevron.
                    val lexeme = lexemeOf[e.kc.item.id]
                    ItemRow(
                        e,
                        lang,
                        e.info.label,
                        onClick = lexeme?.let { id -> WordIdOpenAction(onOpen, id) },
                    )
                }
                // This condition mirrors limit, so the button appears only when truncation
                // actually hid rows.
                if (!allWords && query.isBlank() && filtered.size > 30) {
                    item {
                        TextButton(
                            onClick = { allWords = true },
                            modifier = Modifier.testTag("all-words"),
                        ) { Text("Show all ${filtered.size}") }
                    }
                }
            }
        }
    }
}

@Composable
private fun GrammarTab(
    model: StudyViewModel,
    corpus: Corpus,
    report: KnowledgeReport?,
    pad: PaddingValues,
    onOpen: (Route) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The whole book, chapters in order, every page a row — not just the
    // ones with estimates.
    val lang = corpus.lessons.firstOrNull()?.language ?: "ja"
    // Rebuilt when the report arrives. While it is null the map is empty, and every page row is
    // built without an estimate.
    val knowByPage = remember(report) {
        (report?.grammar ?: emptyList()).associateBy { it.kc.item.id }
    }
    // Collected as State and handed to each row builder, so rows recompose when pageReads emits.
    val reads = model.pageReads.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("grammar-index"),
        contentPadding = pad,
    ) {
        for (chapter in corpus.book.chapters) {
            // Only pages the book holds get a row.
            val pages = chapter.pages.filter { it in corpus.book.pages }
            val row = GrammarTabItem(pages, corpus, knowByPage, onOpen, reads, scheme, lang)
            // Chapter headers carry a "chapter-" prefix, which keeps their keys apart from page
            // rows, whose keys are the bare page ids.
            item(key = "chapter-${chapter.id}") {
                Text(
                    chapter.title,
                    style = Roles.title,
                    color = scheme.primary,
                    modifier = Modifier.padding(top = Space.m, bottom = Space.xs)
                        .semantics { heading() },
                )
            }
            items(pages.size, key = { pages[it] }) { i -> row(this, i) }
        }
    }
}

@Composable
private fun ScenesTab(
    model: StudyViewModel,
    corpus: Corpus,
    pad: PaddingValues,
    onOpen: (Route) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The course's scenes, grouped by lesson group; a scene with nothing
    // visible yet stays out of the list.
    val scenes = remember(corpus) {
        // Only the grouping is cached per corpus; groupBy keeps groups in first-appearance order
        // and lessons in course order. The visibility count below runs on every recomposition, so
        // it follows model.exampleVisible. Example: a group of 3 lessons with 1 visible becomes
        // (lessons, 1), and a group with none visible is dropped.
        corpus.lessons.groupBy { it.groupId }.values.toList()
    }.mapNotNull { exs ->
        val n = exs.count { model.exampleVisible(it) }
        if (n > 0) exs to n else null
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("scenes-index"),
        contentPadding = pad,
    ) {
        // Shown in place of rows when no group has a visible lesson.
        if (scenes.isEmpty()) item {
            Text(
                "Scenes you read appear here, to re-read and re-hear.",
                style = Roles.supporting,
                color = scheme.onSurfaceVariant,
            )
        }
        val row = ScenesTabItem(scenes, onOpen, scheme)
        // groupBy never produces an empty group, so first() is safe, and each group's groupId is
        // distinct, which gives unique keys.
        items(scenes.size, key = { scenes[it].first.first().groupId }) { i -> row(this, i) }
    }
}


/** A concept's readable title: curated for grammar, stated for words. */
internal fun title(e: ItemEstimate, corpus: Corpus): String =
    if (e.kc.item.kind == Item.Kind.Grammar)
        (corpus.book.pages[e.kc.item.id])?.title ?: e.info.label
    else e.info.label

@Composable
internal fun Section(title: String, subtitle: String) {
    // Extra top padding sets each section apart from the rows above it.
    Column(Modifier.padding(top = Space.l, bottom = Space.xs)) {
        Text(
            title,
            style = Roles.title,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            subtitle,
            style = Roles.supporting,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** One row per estimate: its text, its mastery and a bar. */
@Composable
internal fun ItemRow(
    e: ItemEstimate,
    lang: String,
    text: String,
    onClick: (() -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    val isWord = e.kc.item.kind == Item.Kind.Word
    // Only rows with an action are clickable, and accessibility services announce that action as
    // "Open page".
    val cell = if (onClick != null)
        Modifier.clickable(onClickLabel = "Open page", onClick = onClick)
    else Modifier
    // The 48 dp minimum keeps a usable touch target. Merging descendants makes the text,
    // percentage and detail read as one item.
    Row(
        modifier = cell
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(vertical = Space.s)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    mixed(text, lang),
                    style = Roles.body,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(percent(e.mastered), style = Roles.label)
            }
            // The second line appears only for words with a non-blank detail; grammar rows show
            // just their text.
            if (isWord && e.info.detail.isNotBlank()) {
                Text(
                    e.info.detail,
                    style = Roles.supporting,
                    color = scheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Passing mastered as low, high and mean gives a zero-width interval, so no whiskers
            // are drawn. With merge off the bar is hidden from accessibility services, since the
            // percentage text already states the value.
            ProbabilityBar(
                p = e.mastered,
                low = e.mastered,
                high = e.mastered,
                height = 4,
                merge = false,
            )
            // Zero observations replaces today's figure with "not met yet"; otherwise 1 reads
            // "seen 1 time" and 3 reads "seen 3 times".
            val detail = if (e.observations == 0) "not met yet"
            else "today ${percent(e.knowNow)} · seen ${e.observations} " +
                (if (e.observations == 1) "time" else "times")
            Text(detail, style = Roles.meta, color = scheme.onSurfaceVariant)
        }
        // The chevron is decorative, so it has no content description; the row's click label
        // carries the meaning.
        if (onClick != null) Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = scheme.onSurfaceVariant,
            modifier = Modifier.padding(start = Space.s).size(20.dp),
        )
    }
}

/**
 * A probability bar: a fill (or a dot) marks the mean, and a line with a
 * tick at each end marks the interval from low to high. Unless [merge] is
 * set, the bar is hidden from accessibility services.
 */
@Composable
fun ProbabilityBar(
    p: Double,
    low: Double,
    high: Double,
    height: Int = 8,
    filled: Boolean = true,
    merge: Boolean = true,
) {
    val track = MaterialTheme.colorScheme.surfaceVariant
    val fill = MaterialTheme.colorScheme.primary
    val mark = MaterialTheme.colorScheme.onSurfaceVariant
    // Clearing and setting the semantics with an empty block removes the bar from the
    // accessibility tree.
    val semanticsMod = if (merge) Modifier else Modifier.clearAndSetSemantics {}
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .height((height + 6).dp)
            .then(semanticsMod)
    ) {
        // The drawing area is height + 6 dp tall and the bar is height dp, centred vertically.
        // Example: the default 8 gives a 14 dp area, with the bar's top at 3 dp.
        val h = height.dp.toPx()
        val y = (size.height - h) / 2f
        // A corner radius of half the thickness gives fully rounded ends.
        val radius = CornerRadius(h / 2f)
        // Track: the full 0–1 range.
        drawRoundRect(track, topLeft = Offset(0f, y), size = Size(size.width, h), cornerRadius = radius)
        // Mean: a solid fill when filled, otherwise a quiet marker.
        if (filled) {
            // The fill runs from the left edge to the mean, clamped to the track by x.
            drawRoundRect(
                fill, topLeft = Offset(0f, y),
                size = Size(x(p), h), cornerRadius = radius,
            )
        } else {
            // An unfilled mean is shown as a dot with a diameter equal to the bar's thickness.
            drawCircle(mark, radius = h / 2f, center = Offset(x(p), size.height / 2f))
        }
        // The interval: a line from low to high, with a tick at each end.
        if (high - low > 0.005) {
            val cy = size.height / 2f
            val stroke = 2.dp.toPx()
            drawLine(mark, Offset(x(low), cy), Offset(x(high), cy), stroke, cap = StrokeCap.Round)
            // The end ticks span the full drawing height, standing above and below the bar.
            drawLine(mark, Offset(x(low), 0f), Offset(x(low), size.height), stroke, cap = StrokeCap.Round)
            drawLine(mark, Offset(x(high), 0f), Offset(x(high), size.height), stroke, cap = StrokeCap.Round)
        }
    }
}

/** Maps a 0-1 probability onto the Canvas's width. */
private fun DrawScope.x(p: Double): Float =
    (p.coerceIn(0.0, 1.0) * size.width).toFloat()

/**
 * Fluency first, then one row per skill. A measured skill shows a solid
 * bar and its interval; an unmeasured one shows a marker and an "≈".
 * Handwriting is left out. The fluency number shows only once listening and
 * speaking have both been measured.
 */
private fun LazyListScope.skillsSummary(r: KnowledgeReport) {
    // A skill counts as measured only when its estimate comes from direct evidence.
    val measured = r.skills.filter { it.direct }.map { it.skill }.toSet()
    // Fluency appears only when both Listening and Speaking are directly measured; any other set
    // of measured skills shows the "Not enough evidence" text instead.
    val showFluency = Skill.Listening in measured && Skill.Speaking in measured
    // Handwriting is hidden from the rows, but it can still count toward measured.
    val shown = r.skills.filter { it.skill != Skill.Handwriting }

    item(key = "fluency") {
        val scheme = MaterialTheme.colorScheme
        Column(Modifier.fillMaxWidth().padding(bottom = Space.s).testTag("fluency")
            .semantics(mergeDescendants = true) {}) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "Fluency",
                    style = Roles.title,
                    modifier = Modifier.weight(1f)
                        .semantics { heading() },
                )
                // Fluency is on a 0–100 scale. Example: a mean of 62.4 shows "62 / 100".
                if (showFluency) Text(
                    "${r.fluency.mean.roundToInt()} / 100",
                    style = Roles.title,
                )
            }
            if (showFluency) {
                // Dividing by 100 brings fluency onto the bar's 0–1 scale, so a mean of 62.4 fills
                // 0.624 of the width.
                ProbabilityBar(
                    p = r.fluency.mean / 100, low = r.fluency.low / 100, high = r.fluency.high / 100,
                )
                Text(
                    "Likely ${r.fluency.low.roundToInt()}–${r.fluency.high.roundToInt()}: " +
                    "what you would still know of this course a month from now. " +
                    "Speaking and listening count most.",
                    style = Roles.supporting, color = scheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = Space.xs),
                )
            } else {
                Text(
                    "Not enough evidence yet. Dictations measure listening and writing; " +
                    "spoken takes measure speaking.",
                    style = Roles.supporting, color = scheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = Space.xs),
                )
            }
        }
    }

    // Keys use the skill name, so each skill appears at most once in shown.
    items(shown.size, key = { "skill-${shown[it].skill.name}" }) { i ->
        val s = shown[i]
        val scheme = MaterialTheme.colorScheme
        Column(
            Modifier.fillMaxWidth().padding(vertical = Space.xs)
                .testTag("skill-${s.skill.name}")
                .semantics(mergeDescendants = true) {},
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(s.skill.label, style = Roles.body, modifier = Modifier.weight(1f))
                // An inferred estimate gets the "≈" prefix and a dimmer colour, so it doesn't read
                // like a measured one.
                Text(
                    if (s.direct) percent(s.mastered) else "≈${percent(s.mastered)}",
                    style = Roles.label,
                    color = if (s.direct) scheme.onSurface else scheme.onSurfaceVariant,
                )
            }
            // Measured skills get a solid fill; inferred ones get only the dot, along with
            // whatever interval is wider than the threshold.
            ProbabilityBar(
                p = s.mastered, low = s.low, high = s.high,
                height = 6, filled = s.direct,
            )
            // Three cases. A measured skill shows its interval and answer count. Reading and
            // Grammar without answers fall back to the starting estimate. Every other unmeasured
            // skill is described as inferred from reading.
            val detail = when {
                s.direct ->
                    "Likely ${percent(s.low)}–${percent(s.high)} · from ${s.observations} answers"
                s.skill == Skill.Reading || s.skill == Skill.Grammar ->
                    "No answers yet: the starting estimate."
                else -> "Not measured yet: inferred from reading."
            }
            Text(detail, style = Roles.meta, color = scheme.onSurfaceVariant)
        }
    }
}
