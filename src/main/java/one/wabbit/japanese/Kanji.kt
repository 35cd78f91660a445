/*
 * Builds the kanji screens in Compose: an index tab, a full kanji page and a short summary sheet,
 * all fed from the store returned by model.kanji() and filtered to lessons that
 * model.exampleVisible admits. StrokeGlyph is the shared drawing routine: it parses each stroke's
 * path string and draws it in a 109-unit box scaled to the canvas. AnimatedGlyph drives its shown
 * and progress inputs from a coroutine, and KanjiStory uses its marked mode to draw inline glyphs.
 * namedParts, built on topParts, turns a kanji's part tree into merged display parts, and both the
 * "How it is built" rows and the story's inline glyphs read from it. Each screen draws nothing
 * while the store is null, and the page and sheet also draw nothing when the kanji has no entry.
 */
package one.wabbit.japanese

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import kotlinx.coroutines.launch

/**
 * Draws a kanji from its stroke paths in a 109-unit box: the first [shown] strokes in full,
 * the next one [progress] of the way, the rest faint. With [marked], strokes whose 1-based
 * number is in the set are highlighted instead. [guides] draws the centre cross.
 */
@Composable
fun StrokeGlyph(
    strokes: List<String>,
    size: Dp,
    shown: Int = strokes.size,
    progress: Float = 0f,
    modifier: Modifier = Modifier,
    marked: Set<Int>? = null,
    guides: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    // Parsing is remembered per stroke list, so the per-frame recompositions caused by a changing
    // progress value reuse the parsed paths; a different list parses again.
    val paths = remember(strokes) { strokes.map { PathParser().parsePathString(it).toPath() } }
    Canvas(modifier.size(size)) {
        // Pixels per path unit, taken from the shorter side so the glyph stays square; a 218 px
        // canvas gives 2 px per unit.
        val perUnit = this.size.minDimension / 109f
        if (guides) {
            // The guide lines are drawn before the scale transform, in pixel space, so their 1 dp
            // width is not multiplied by perUnit.
            drawLine(
                colors.outlineVariant,
                Offset(this.size.width / 2, 0f), Offset(this.size.width / 2, this.size.height),
                strokeWidth = 1.dp.toPx()
            )
            drawLine(
                colors.outlineVariant,
                Offset(0f, this.size.height / 2), Offset(this.size.width, this.size.height / 2),
                strokeWidth = 1.dp.toPx()
            )
        }
        // Scaling about the origin maps path coordinates straight onto the canvas, so the width of
        // 4 below is in path units and scales with the glyph: at 2 px per unit it draws 8 px wide.
        withTransform({ scale(perUnit, perUnit, Offset.Zero) }) {
            val stroke = Stroke(width = 4f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            paths.forEachIndexed { i, path ->
                if (marked != null) {
                    // marked overrides shown and progress entirely; its numbers are 1-based, so
                    // index i is tested as i + 1.
                    drawPath(path, if (i + 1 in marked) colors.primary else colors.outlineVariant, style = stroke)
                } else if (i < shown) {
                    drawPath(path, colors.onSurface, style = stroke)
                } else if (i == shown && progress > 0f) {
                    // Only the stroke at index shown is drawn partly, and only while progress is
                    // above zero; at zero it falls through to the faint branch.
                    val measure = PathMeasure()
                    measure.setPath(path, false)
                    val partial = Path()
                    // Takes the first fraction of the stroke's length: a 50-unit stroke at
                    // progress 0.4 draws its first 20 units, starting with a move to the segment
                    // start.
                    measure.getSegment(0f, measure.length * progress, partial, true)
                    drawPath(partial, colors.primary, style = stroke)
                } else {
                    // Strokes not yet reached. With the default shown equal to the stroke count,
                    // no stroke lands here.
                    drawPath(path, colors.surfaceVariant, style = stroke)
                }
            }
        }
    }
}

/** The glyph with a button that draws its strokes again one by one. */
@Composable
private fun AnimatedGlyph(entry: KanjiEntry, size: Dp) {
    // Keyed on the character, so opening another kanji resets the state; the glyph starts with
    // every stroke shown in full.
    var shown by remember(entry.char) { mutableIntStateOf(entry.strokes.size) }
    val progress = remember(entry.char) { Animatable(0f) }
    // Guards against a second animation being launched while one is running; onClick returns early
    // while this is true.
    var playing by remember(entry.char) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        StrokeGlyph(
            entry.strokes, size, shown, progress.value,
            modifier = Modifier
                .semantics { contentDescription = "${entry.char}, ${entry.strokes.size} strokes" }
                .testTag("kanji-glyph")
        )
        TextButton(
            onClick = {
                if (playing) return@TextButton
                playing = true
                scope.launch {
                    // Starting from zero turns every stroke faint before the first one animates
                    // in.
                    shown = 0
                    for (i in entry.strokes.indices) {
                        // Progress is reset before each stroke so the stroke at index shown grows
                        // from nothing. animateTo suspends until it finishes, and only then does
                        // shown advance, which makes that stroke solid and moves progress onto the
                        // next one.
                        progress.snapTo(0f)
                        progress.animateTo(1f)
                        shown = i + 1
                    }
                    // After the loop shown equals the stroke count, so no partial stroke is drawn.
                    // Resetting progress leaves it at zero for the next play.
                    progress.snapTo(0f)
                    playing = false
                }
            },
            modifier = Modifier.testTag("stroke-order")
        ) { Text("Stroke order") }
    }
}

/** The kanji tab: met kanji listed with parts before the kanji built from them. */
@Composable
fun KanjiTab(model: StudyViewModel, corpus: Corpus, padding: PaddingValues, onOpen: (Route) -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Draws nothing until the kanji store is available.
    val store = model.kanji() ?: return
    // The met set is recomputed only when the corpus changes, not on every recomposition.
    val met = remember(corpus) { model.metKanji() }
    // rememberSaveable: the filter survives opening a kanji and backing out.
    var metOnly by rememberSaveable { mutableStateOf(true) }
    // Filtering keeps the store's row order, which the header text describes as parts before the
    // kanji built from them.
    val shown = if (metOnly) store.rows.filter { it.char in met } else store.rows
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("kanji-index"),
        contentPadding = padding
    ) {
        item {
            Text(
                "${met.size} of ${store.rows.size} kanji met, in the order parts come before the kanji built from them.",
                color = colors.onSurfaceVariant, style = Roles.supporting
            )
            Row(
                modifier = Modifier.padding(vertical = Space.s),
                horizontalArrangement = Arrangement.spacedBy(Space.s)
            ) {
                FilterChip(
                    selected = metOnly, onClick = { metOnly = true },
                    label = { Text("Met") }, modifier = Modifier.testTag("kanji-met")
                )
                FilterChip(
                    selected = !metOnly, onClick = { metOnly = false },
                    label = { Text("All ${store.rows.size}") }, modifier = Modifier.testTag("kanji-all")
                )
            }
            // Under the "All" filter this message appears only when the store itself has no rows.
            if (shown.isEmpty()) {
                Text(
                    "Kanji you meet in sentences appear here.",
                    color = colors.onSurfaceVariant, style = Roles.supporting
                )
            }
        }
        // KanjiTabItem returns a row renderer that is called with the item scope and an index.
        // Lazy list keys must be unique, so each row's character serves as its identity.
        val row = KanjiTabItem(shown, met, onOpen, colors)
        items(shown.size, key = { shown[it].char }) { i -> row(this, i) }
        // Families live on the kanji page.
    }
}

/**
 * The kanji page: what it means, the words you know with it, how it is built,
 * its memory story, its readings and its families.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KanjiPageScreen(char: String, corpus: Corpus, model: StudyViewModel, onOpen: (Route) -> Unit, onBack: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val store = model.kanji() ?: return
    // The entry is looked up once per character; a character without an entry shows nothing.
    val entry = remember(char) { store.entry(char) } ?: return
    // Ids of the lessons whose examples may be shown, rebuilt only when the corpus changes.
    val visible = remember(corpus) { corpus.lessons.filter { model.exampleVisible(it) }.mapTo(HashSet()) { it.id } }
    // The store lookup is cached per character, but the visibility filter runs on every
    // recomposition. It keeps a word only if at least one of its lessons is visible.
    val known = remember(char) { store.words(char) }.filter { word -> word.lessons.any { it in visible } }
    // When a lexeme id occurs in several lessons, associate keeps the gloss from the last one.
    val glossOf = remember(corpus) { corpus.lessons.flatMap { it.words }.associate { it.lexeme.id to it.gloss } }
    val lessonById = remember(corpus) { corpus.lessons.associateBy { it.id } }
    val families = remember(char) { store.families(char) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(char.ja()) },
                navigationIcon = {
                    IconButton(onBack, modifier = Modifier.testTag("page-back")) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                })
        }
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("kanji-page"),
            contentPadding = PaddingValues(Space.gutter, inner.calculateTopPadding(), Space.gutter, Space.l)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AnimatedGlyph(entry, 120.dp)
                    Spacer(Modifier.width(Space.m))
                    Column(Modifier.weight(1f)) {
                        Text(
                            entry.meaning, style = MaterialTheme.typography.headlineSmall,
                            modifier = Modifier.semantics { heading() }.testTag("kanji-meaning")
                        )
                        // The first meaning is already the headline, so this line shows up to four
                        // of the rest; with six meanings it lists the 2nd to 5th.
                        if (entry.meanings.size > 1) {
                            Text(entry.meanings.drop(1).take(4).joinToString(", "),
                                style = Roles.supporting, color = colors.onSurfaceVariant)
                        }
                        // Joins whichever of stroke count and grade exist, for example "9 strokes
                        // · grade 3". Grades above 6 read "secondary school". If both are null,
                        // the text is empty but still takes its padding.
                        Text(
                            listOfNotNull(
                                entry.strokeCount?.let { "$it strokes" },
                                entry.grade?.let { if (it <= 6) "grade $it" else "secondary school" }
                            ).joinToString(" · "),
                            modifier = Modifier.padding(top = Space.xs),
                            style = Roles.meta, color = colors.onSurfaceVariant
                        )
                    }
                }
            }
            // Words you know that are written with this kanji.
            item { Heading("Words you know") }
            if (known.isEmpty()) {
                item {
                    Text("You haven't met a word with this kanji yet.", style = Roles.supporting,
                        color = colors.onSurfaceVariant)
                }
            }
            // One row per lexeme and reading pair, so a word met in several lessons appears once.
            // The list key below combines both values to stay unique.
            val words = known.distinctBy { it.lexeme to it.reading }
            val wordRow = KanjiWordRow(words, { onOpen(Route.Word(it.lexeme)) }, visible, lessonById, model, colors, glossOf, char)
            items(words.size, key = { "w-${words[it].lexeme}-${words[it].reading}" }) { i -> wordRow(this, i) }
            val parts = namedParts(entry)
            // The section appears only when at least two parts remain after merging.
            if (parts.size > 1) {
                item { Heading("How it is built") }
                val partRow = KanjiPartRow(parts.withIndex().toList(), onOpen, char, store, entry, colors)
                // Rows are keyed by position, since merged parts may have no name or element to
                // key on.
                items(parts.size, key = { "part-$it" }) { i -> with(partRow) { invoke(i) } }
            }
            // The heading, story and disclaimer appear only for entries that have a cue.
            if (entry.cue != null) {
                item {
                    Heading("Memory story")
                    KanjiStory(entry, Roles.body, Modifier.testTag("kanji-cue"))
                    Text("Invented, not etymology.",
                        modifier = Modifier.padding(top = Space.xs),
                        style = Roles.meta, color = colors.onSurfaceVariant)
                }
            }
            item {
                Heading("Readings")
                // Readings this kanji takes in known words. On readings are compared after
                // conversion from katakana to hiragana. Kun readings are compared with everything
                // from the first '.' dropped, so "た.べる" is compared as "た".
                val readingsNow = known.mapNotNull { it.kanjiReading }.toSet()
                if (entry.on.isNotEmpty()) {
                    Text(buildAnnotatedString {
                        append("On  ")
                        entry.on.forEachIndexed { i, reading ->
                            if (i > 0) append(", ")
                            withStyle(SpanStyle(
                                fontWeight = if (hiragana(reading) in readingsNow) FontWeight.SemiBold else null,
                                localeList = Japanese
                            )) { append(reading) }
                        }
                    }, style = Roles.body)
                }
                if (entry.kun.isNotEmpty()) {
                    Text(buildAnnotatedString {
                        append("Kun  ")
                        entry.kun.forEachIndexed { i, reading ->
                            if (i > 0) append(", ")
                            withStyle(SpanStyle(
                                fontWeight = if (reading.substringBefore('.') in readingsNow) FontWeight.SemiBold else null,
                                localeList = Japanese
                            )) { append(reading) }
                        }
                    }, modifier = Modifier.padding(top = Space.xs), style = Roles.body)
                }
                // Legend for the semibold marking applied in the two lines above.
                Text("Bold: readings in words you know.",
                    modifier = Modifier.padding(top = Space.xs),
                    style = Roles.meta, color = colors.onSurfaceVariant)
            }
            // Kanji sharing a part with this one.
            if (families.isNotEmpty()) {
                item {
                    Heading("Same part")
                    Text("Kanji built on the same visual part.",
                        style = Roles.meta, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Keyed by part, so each family needs a distinct part. A row is clickable only
                // when that part has its own entry in the store.
                items(families, key = { "f-${it.first}" }) { (part, kanji) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = store.entry(part) != null, onClick = { onOpen(Route.Kanji(part)) })
                            .padding(vertical = Space.xs, horizontal = Space.m)
                    ) {
                        Text(part.ja(), style = Roles.title)
                        Spacer(Modifier.width(Space.m))
                        // Lists at most twelve kanji of the family.
                        Text(kanji.take(12).joinToString(" "),
                            style = Roles.body.copy(localeList = Japanese),
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Takes the remaining width so the arrow sits at the end of the row.
                        Spacer(Modifier.weight(1f))
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                            tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}

/**
 * Section title shared by the kanji screens, in the primary colour and marked as a heading for
 * accessibility services.
 */
@Composable
internal fun Heading(text: String) {
    Text(
        text, style = Roles.title, color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = Space.l, bottom = Space.xs).semantics { heading() }
    )
}

/**
 * The top-level parts of a kanji for display.
 *
 * While there is a single part that is the kanji itself, or has no fewer strokes than the
 * kanji, its children are shown instead.
 */
private fun topParts(entry: KanjiEntry): List<KanjiPart> {
    var parts = entry.parts
    // Descends while there is exactly one part and it is the kanji itself or has at least as many
    // strokes. For an 8-stroke kanji whose only part has 8 strokes, that part's children are used
    // instead. The loop stops at the first level that does not have exactly one part, and that
    // level may be empty.
    while (parts.size == 1 && (parts[0].element == entry.char || parts[0].strokes.size >= entry.strokes.size)) {
        parts = parts[0].children
    }
    return parts
}

/**
 * Parts for display. Parts with the same id (lower-cased name, else element, else position)
 * merge into one part whose strokes are the union of theirs.
 */
private fun namedParts(entry: KanjiEntry): List<NamedPart> {
    val parts = topParts(entry)
    // Names are used only when there is one per part.
    val names = entry.partNames.takeIf { it.size == parts.size }
    val groups = LinkedHashMap<String, MutableList<IndexedValue<KanjiPart>>>()
    for (part in parts.withIndex()) {
        // Names merge without regard to case, so "Sun" and "sun" become one group. Unnamed parts
        // fall back to their element. Parts with neither get "#index", which never collides with
        // another part.
        val id = names?.get(part.index)?.lowercase() ?: part.value.element ?: "#${part.index}"
        groups.getOrPut(id) { mutableListOf() }.add(part)
    }
    // LinkedHashMap keeps groups in first-seen order. Glyph and name come from the first
    // occurrence, and strokes are the union, so strokes {1,2} and {5,6} merge to {1,2,5,6}.
    return groups.values.map { occurrences ->
        NamedPart(
            occurrences.first().value.glyph,
            names?.get(occurrences.first().index),
            occurrences.flatMap { it.value.strokes }.toSet()
        )
    }
}

/**
 * Renders a cue whose `**bold**` runs are set in semibold. The first bold run that names a
 * part is followed by the kanji drawn inline with that part's strokes marked.
 */
@Composable
private fun KanjiStory(entry: KanjiEntry, style: TextStyle, modifier: Modifier = Modifier) {
    // Renders nothing when the entry has no cue.
    val cue = entry.cue ?: return
    // Maps each lower-cased part name to its stroke set. The names are already unique, because
    // namedParts grouped parts by them, and unnamed parts are left out.
    val inline = namedParts(entry)
        .mapNotNull { it.name?.lowercase()?.let { name -> name to it.strokes } }
        .toMap()
    // The inline glyph follows the text size.
    val inlineSize = with(LocalDensity.current) { (style.fontSize * 1.6f).toDp() }
    // Records which part names already have a glyph, so each part is drawn at most once in the
    // story.
    val drawn = HashSet<String>()
    val story = buildAnnotatedString {
        // Splitting on "**" leaves text outside bold at even indices and bold runs at odd ones. "A
        // **sun** rises" gives "A ", "sun" and " rises".
        cue.split("**").forEachIndexed { i, run ->
            if (i % 2 == 0) append(run)
            else {
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(run) }
                // Bold runs match part names without regard to case.
                val part = run.lowercase()
                // First mention draws the part; later mentions stay plain bold.
                if (part in inline && drawn.add(part)) {
                    append("\u2009") // thin space
                    // The part name is the inline content id and is looked up in the map passed as
                    // inlineContent below; a single space stands in for the glyph as its text.
                    appendInlineContent(part, " ")
                }
            }
        }
    }
    // Supplies content for every named part, including parts the cue never mentions; ids that are
    // not used in the text are not drawn.
    Text(
        story, modifier = modifier, style = style,
        inlineContent = inline.mapValues { (_, marked) ->
            InlineTextContent(Placeholder(1.6.em, 1.6.em, PlaceholderVerticalAlign.TextCenter)) {
                // Uses marked mode without guides, so the named part's strokes are highlighted
                // within the whole kanji.
                StrokeGlyph(entry.strokes, size = inlineSize, marked = marked, guides = false)
            }
        }
    )
}

/** Turns katakana into hiragana so on readings compare with word readings. */
private fun hiragana(text: String): String =
    text.map { if (it.code in 0x30A1..0x30F6) (it.code - 0x60).toChar() else it }.joinToString("")

/** A short kanji summary: glyph, meaning, stroke count, memory story and a few words you know. */
@Composable
fun KanjiSheetContent(char: String, model: StudyViewModel, corpus: Corpus?) {
    val colors = MaterialTheme.colorScheme
    val store = model.kanji() ?: return
    // Like the page, the sheet shows nothing when the store or the character's entry is missing.
    val entry = remember(char) { store.entry(char) } ?: return
    val visible = remember(corpus) {
        // With no corpus, no lesson is visible, so the known-word list below is empty.
        corpus?.lessons?.filter { model.exampleVisible(it) }?.mapTo(HashSet()) { it.id } ?: emptySet()
    }
    // Unlike the page, words are de-duplicated by written form, so two readings of the same
    // spelling show once.
    val known = remember(char) { store.words(char) }.filter { word -> word.lessons.any { it in visible } }.distinctBy { it.surface }
    Row(verticalAlignment = Alignment.CenterVertically) {
        StrokeGlyph(entry.strokes, size = 72.dp)
        Spacer(Modifier.width(Space.m))
        Column {
            Text(entry.meaning, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.testTag("kanji-meaning"))
            entry.strokeCount?.let { Text("$it strokes", style = Roles.meta, color = colors.onSurfaceVariant) }
        }
    }
    KanjiStory(entry, Roles.supporting, Modifier.padding(top = Space.s).testTag("kanji-cue"))
    if (known.isNotEmpty()) {
        Text("Words you know", modifier = Modifier.padding(top = Space.m),
            style = Roles.meta, color = colors.onSurfaceVariant)
        // Lists at most six known words.
        known.take(6).forEach { word ->
            val reading = word.kanjiReading
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(localeList = Japanese)) {
                        append("${word.surface}  ${word.reading}")
                    }
                    // Adds the reading this kanji takes in the word, when one is known.
                    if (reading != null) append("  ·  $char = $reading")
                },
                modifier = Modifier.padding(top = Space.xs), style = Roles.body
            )
        }
    }
}
