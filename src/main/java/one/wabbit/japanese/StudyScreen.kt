package one.wabbit.japanese

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** A labelled, tagged action with its click handler. */
private class TextAction(val label: String, val tag: String, val onClick: () -> Unit)

/**
 * The study session: the current item at its step, the dock of the step's actions, and the item
 * sheet, the report and pause dialogs and the notices over them.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun StudyScreen(model: StudyViewModel, onHome: () -> Unit, onOpen: (Route) -> Unit) {
    fun leave(model: StudyViewModel, onHome: () -> Unit) {
        model.leave()
        onHome()
    }

    fun openAppSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName)),
        )
    }

    // Reads the live state, so a press while recording stops the take.
    fun mic(
        haptics: HapticFeedback,
        model: StudyViewModel,
        context: Context,
        permission: ManagedActivityResultLauncher<String, Boolean>,
        state: State<StudyUi>,
    ) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        if (state.value.recording ||
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        ) {
            model.record()
        } else {
            permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    val ui = model.ui.collectAsStateWithLifecycle()
    val state = ui.value
    val meter by model.meter.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            model.microphoneAllowed()
            model.record()
        } else {
            // No rationale after a denial means the system won't ask again.
            model.microphoneDenied(
                !(context as Activity).shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO),
            )
        }
    }
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        // Clears keepScreenOn every time, even if it was on before the effect.
        onDispose { view.keepScreenOn = false }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) model.stopForBackground()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removes the observer from the same owner when the effect leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val snackbar = remember { SnackbarHostState() }
    val noticeItem = remember { mutableLongStateOf(0L) }
    LaunchedEffect(model) { collectNotices(model, snackbar, noticeItem) }

    val lesson = state.lesson
    val step = state.step
    val lastTouch = remember { mutableLongStateOf(0L) }
    // When the current step appeared; a tap whose press began before it was meant for the old one.
    val shownAt = remember(lesson?.id, step) { SystemClock.uptimeMillis() }
    val guarded: (() -> Unit) -> (() -> Unit) = { act -> { if (lastTouch.longValue >= shownAt) act() } }
    val sheet = remember { mutableStateListOf<SheetItem>() }
    var selected by remember(lesson?.id) { mutableStateOf<Int?>(null) }
    LaunchedEffect(lesson?.id) { sheet.clear() }
    var info by remember { mutableStateOf<InfoTopic?>(null) }
    var reporting by remember { mutableStateOf(false) }
    val mark = step == Step.Unpack || step == Step.Explained
    val openWord: (Lesson, Int) -> Unit = { line, index ->
        when {
            step == Step.Fluency -> model.lookUp(line, index)
            // In Unpack a look counts as unpacking; later it shows that word's reading.
            step == Step.Unpack -> model.opened("Panel")
            else -> model.openWord(index)
        }
        if (line == lesson) selected = index
        sheet.add(SheetItem.WordAt(line, index))
    }
    val record = { mic(haptics, model, context, permission, ui) }

    Scaffold(
        modifier = Modifier
            .pointerInput(Unit) { awaitPointerEventScope { trackLastTouch(lastTouch) } }
            .testTag("study"),
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = Space.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { leave(model, onHome) }, modifier = Modifier.testTag("study-close")) {
                    Icon(Icons.Filled.Close, contentDescription = "Close, back to Home")
                }
                // The scene's setting opens the scene so far.
                Column(
                    Modifier.weight(1f).clickable(enabled = lesson != null) {
                        lesson?.let { sheet.add(SheetItem.Lines(it)) }
                    }.testTag("study-title"),
                ) {
                    // The setting, not the title, which can give the meaning away before the answer.
                    Text(lesson?.setting ?: "", style = Roles.title, maxLines = 1)
                    Text(
                        (if (state.review) "Review · " else "") + "${state.position} of ${state.total}",
                        style = Roles.meta,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (state.recognitionInfo != null) {
                    IconButton(onClick = { info = InfoTopic.Speech }) {
                        Icon(Icons.Outlined.Info, contentDescription = "About this check")
                    }
                }
                if (model.edition.aids.isNotEmpty() && lesson != null &&
                    step != Step.Read && step != Step.Unpack && step != Step.Recall
                ) {
                    TooltipBox(
                        TooltipDefaults.rememberPlainTooltipPositionProvider(),
                        { PlainTooltip { Text("Readings") } },
                        rememberTooltipState(),
                    ) {
                        IconToggleButton(
                            checked = readingsAid(state) != ReadingAid.None,
                            onCheckedChange = { model.toggleReadings() },
                            modifier = Modifier.testTag("readings"),
                        ) { Text("あ") }
                    }
                }
                if (state.canUndo) {
                    // The tooltip and the icon's spoken label are the same words.
                    TooltipBox(
                        TooltipDefaults.rememberPlainTooltipPositionProvider(),
                        { PlainTooltip { Text("Undo last step") } },
                        rememberTooltipState(),
                    ) {
                        IconButton(onClick = model::undo, modifier = Modifier.testTag("undo")) {
                            Icon(StudyIcons.Undo, contentDescription = "Undo last step")
                        }
                    }
                }
            }
        },
        bottomBar = {
            if (lesson != null && !state.loading && state.error == null) {
                Dock(state, meter, model, guarded, record, mark)
            }
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.gutter, vertical = Space.m),
            verticalArrangement = Arrangement.spacedBy(Space.m),
        ) {
            val error = state.error
            when {
                state.loading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).testTag("study-loading"))
                error != null -> {
                    Text(error, style = Roles.body, color = MaterialTheme.colorScheme.error)
                    Button(onClick = model::retry, modifier = Modifier.testTag("retry")) { Text("Try again") }
                }
                lesson == null -> EndOfQueue(state, model)
                else -> Item(state, lesson, model, selected, openWord, sheet)
            }
            state.failure?.let { failure ->
                Text(failure, style = Roles.supporting, color = MaterialTheme.colorScheme.error)
                Row {
                    if (state.canRetry) TextButton(onClick = model::retry) { Text("Try again") }
                    TextButton(onClick = model::dismissFailure) { Text("Close") }
                }
            }
            if (lesson != null) Speech(state, model, context, ::openAppSettings)
        }
    }

    ItemSheet(
        sheet,
        SheetRules(
            mark = if (mark) model::toggleUnknownWord else null,
            marked = state.unknownWords,
            unclear = if (mark) model::toggleUnclearGrammar else null,
            unclearKeys = state.unclearGrammar,
        ),
        model.corpusOrNull()?.book ?: GrammarBook.Empty,
        model,
        { model.context() },
        model::playExample,
        { route ->
            // The sheet is a window of its own, so it closes to leave the page in view.
            model.opened("Knowledge")
            sheet.clear()
            onOpen(route)
        },
        { reporting = true },
        { sheet.clear() },
    )

    state.pauseOffer?.let { activity ->
        AlertDialog(
            onDismissRequest = model::dismissPause,
            title = { Text(if (activity == "Dictation") "Skipping dictations?" else "Skipping speaking tasks?") },
            text = { Text("You can pause them until tomorrow.") },
            confirmButton = {
                TextButton(onClick = { model.pauseToday(activity) }, modifier = Modifier.testTag("pause-today")) {
                    Text("Pause for today")
                }
            },
            dismissButton = { TextButton(onClick = model::dismissPause) { Text("Keep them") } },
        )
    }

    if (reporting) {
        var detail by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { reporting = false },
            title = { Text("Report a problem") },
            text = {
                OutlinedTextField(
                    detail, { detail = it },
                    label = { Text("What sounds or looks wrong?") },
                    modifier = Modifier.testTag("report-detail"),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.report(step.name, detail)
                        reporting = false
                    },
                    enabled = detail.isNotBlank(),
                    modifier = Modifier.testTag("save-report"),
                ) { Text("Save report") }
            },
            dismissButton = { TextButton(onClick = { reporting = false }) { Text("Cancel") } },
        )
    }

    if (info == InfoTopic.Speech) {
        AlertDialog(
            onDismissRequest = { info = null },
            title = { Text("About this check") },
            text = { Text("Checked on this phone: ${state.recognitionInfo.orEmpty()}") },
            confirmButton = { TextButton(onClick = { info = null }) { Text("Close") } },
        )
    }
}

/** The end of the queue: reviews may have come due, or the stage may be done. */
@Composable
private fun EndOfQueue(state: StudyUi, model: StudyViewModel) {
    Text(
        when {
            state.reviewDone -> "Reviews done."
            state.finished -> "End of ${stageLabel(state.stage).lowercase()}."
            else -> "Nothing to study right now."
        },
        style = Roles.translation,
        modifier = Modifier.testTag("queue-end"),
    )
    Button(onClick = model::checkForReviews, modifier = Modifier.testTag("check-reviews")) { Text("Check for reviews") }
    if (state.finished) {
        var choosing by remember { mutableStateOf(false) }
        Box {
            OutlinedButton(onClick = { choosing = true }) { Text("Choose a stage") }
            DropdownMenu(expanded = choosing, onDismissRequest = { choosing = false }) {
                model.stages.forEach { stage ->
                    DropdownMenuItem(text = { Text(stageLabel(stage)) }, onClick = {
                        choosing = false
                        model.chooseStage(stage)
                    })
                }
            }
        }
    }
}

/** The current item as its step shows it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Item(
    state: StudyUi,
    lesson: Lesson,
    model: StudyViewModel,
    selected: Int?,
    openWord: (Lesson, Int) -> Unit,
    sheet: MutableList<SheetItem>,
) {
    val step = state.step
    val colors = MaterialTheme.colorScheme
    val marked = lesson.words.indices.filter { lesson.words[it].start in state.unknownWords }.toSet()
    @Composable
    fun sentence(line: Lesson, revealed: Boolean, dimmed: Set<Int> = emptySet()) = Sentence(
        line, readingsAid(state), revealed, state.prefs.sentenceSize, selected.takeIf { line == lesson },
        if (line == lesson) marked else emptySet(), { openWord(line, it) },
        dimmed = dimmed, furiganaWords = if (line == lesson) state.newKanji + state.log.readingsShown else emptySet(),
        showMarks = true,
    )
    when (step) {
        Step.Read -> {
            sentence(lesson, revealed = false)
            Text("Do you understand it?", style = Roles.supporting, color = colors.onSurfaceVariant)
        }
        Step.Unpack -> {
            sentence(lesson, revealed = true)
            Text("Tap the words and grammar you didn't get.", style = Roles.supporting, color = colors.onSurfaceVariant)
        }
        Step.Prompt -> Text(lesson.translation, style = Roles.translation, modifier = Modifier.testTag("cue"))
        Step.Listen -> Text("Type what you hear.", style = Roles.translation)
        Step.Recall -> {
            sentence(lesson, revealed = false)
            state.target?.let { Text("Recall: ${it.label}", style = Roles.translation, modifier = Modifier.testTag("cue")) }
        }
        Step.Offer -> Text("Read the scene through, line by line.", style = Roles.translation)
        Step.Fluency -> {
            val line = state.scene.getOrNull(state.log.fluencyLine) ?: return
            Text("Line ${state.log.fluencyLine + 1} of ${state.scene.size}", style = Roles.meta, color = colors.onSurfaceVariant)
            if (state.log.fluency != "listen" || state.lineShown) {
                sentence(line, revealed = true)
                Text(line.translation, style = Roles.translation)
            }
        }
        else -> {
            // Answered, Explained, Spoken, Result and Rate show the whole sentence and its meaning.
            // Giving up on a dictation heard nothing.
            val missed = if (state.log.gaveUp) lesson.words.indices.toSet()
                else state.dictation?.words.orEmpty().filter { !it.heard }.map { it.index }.toSet()
            sentence(lesson, revealed = true, dimmed = if (step == Step.Result) missed else emptySet())
            Text(lesson.translation, style = Roles.translation, modifier = Modifier.testTag("translation"))
            if (step == Step.Result) {
                Text(
                    "Heard ${lesson.words.size - missed.size} of ${lesson.words.size} words.",
                    style = Roles.supporting,
                    modifier = Modifier.testTag("dictation-result"),
                )
            }
            if (step == Step.Explained && lesson.usageNote.isNotBlank()) {
                Text(lesson.usageNote, style = Roles.supporting, color = colors.onSurfaceVariant)
            }
        }
    }
    if (step == Step.Unpack || step == Step.Answered || step == Step.Explained) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            lesson.grammar.forEach { note ->
                GrammarChip(note.name, lesson.language, note.key in state.unclearGrammar, {
                    if (step == Step.Unpack) model.opened("Panel")
                    sheet.add(SheetItem.Grammar(note.key, lesson))
                })
            }
        }
    }
}

/** What was heard, the speech check's messages, and the microphone's state. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Speech(state: StudyUi, model: StudyViewModel, context: Context, openAppSettings: (Context) -> Unit) {
    val colors = MaterialTheme.colorScheme
    val comparison = state.spoken?.comparison ?: state.speech
    if (comparison != null && state.step != Step.Prompt) {
        Column(Modifier.testTag("speech-result")) {
            Text("What you heard", style = Roles.meta, color = colors.onSurfaceVariant)
            Text(
                buildAnnotatedString {
                    comparison.expected.forEach { piece ->
                        withStyle(SpanStyle(color = if (piece.correct) colors.onSurface else colors.error)) { append(piece.text) }
                    }
                },
                style = Roles.translation.copy(localeList = localeOf(state.lesson?.language ?: "ja")),
            )
            Text(comparison.summary(), style = Roles.supporting, color = colors.onSurfaceVariant)
        }
    }
    state.speechHint?.let { Text(it, style = Roles.supporting, color = colors.onSurfaceVariant) }
    state.speechMessage?.let { message ->
        Text(message, style = Roles.supporting, modifier = Modifier.testTag("speech-message"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            if (state.checkFailed) TextButton(onClick = model::checkTake) { Text("Try again") }
            if (state.micBlocked) {
                TextButton(onClick = { openAppSettings(context) }) { Text("Open settings") }
                TextButton(onClick = model::turnSpeakingOff) { Text("Turn speaking off") }
            }
            TextButton(onClick = model::dismissSpeechMessage) { Text("Close") }
        }
    }
}

/** The step's actions: the main one at the edge, the others as text buttons above it. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun Dock(
    state: StudyUi,
    meter: RecordingMeter,
    model: StudyViewModel,
    guarded: (() -> Unit) -> (() -> Unit),
    record: () -> Unit,
    mark: Boolean,
) {
    val step = state.step
    val log = state.log
    val lesson = state.lesson ?: return
    val canRecord = step == Step.Prompt ||
        (step == Step.Answered || step == Step.Explained || step == Step.Spoken) && state.prefs.speakStep && state.recordReady
    val actions = buildList {
        if (mark && state.canWithdraw) add(TextAction("I understood after all", "understood", model::understoodAfterAll))
        when (step) {
            Step.Answered -> if (log.recordFirst) {
                add(TextAction("Not now", "not-now", model::notNow))
            } else {
                add(TextAction("I didn't understand", "not-understood") { model.didNotUnderstand() })
                add(TextAction("Play", "play", model::play))
            }
            Step.Explained, Step.Result -> add(TextAction("Play", "play", model::play))
            Step.Prompt -> add(TextAction("Show Japanese", "show-japanese", model::showJapanese))
            Step.Spoken -> {
                val spoken = state.spoken
                if (!log.anotherWay && !log.gaveUp && spoken != null && !spoken.full && spoken.flagged == null) {
                    add(TextAction("Another way", "another-way", model::anotherWay))
                }
            }
            Step.Listen -> add(TextAction("Play again", "play", model::play))
            Step.Offer -> add(TextAction("Listen through", "listen-through") { model.startFluency(true) })
            Step.Fluency -> if (log.fluency == "listen" && !state.lineShown) add(TextAction("Show text", "show-text", model::showLineText))
            else -> {}
        }
        if (state.ownAudio && !state.recording) add(TextAction("Play mine", "play-mine", model::replayMine))
        if (state.ownAudio && model.edition.speechCheck && state.speech == null && state.spoken == null && !state.recognizing) {
            add(TextAction("Check my speech", "check-take", model::checkTake))
        }
        if (step == Step.Recall || step == Step.Listen || step == Step.Prompt) add(TextAction("Skip", "skip", model::skip))
        if (step == Step.Listen || step == Step.Prompt) add(TextAction("Not today", "cant-now", model::cantNow))
        if (step == Step.Offer) add(TextAction("Skip", "skip", model::skipFluency))
    }
    Column(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = Space.m, vertical = Space.s),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        if (step == Step.Listen) {
            var typed by remember(lesson.id) { mutableStateOf("") }
            OutlinedTextField(typed, { typed = it }, Modifier.fillMaxWidth().testTag("dictation-field"), label = { Text("What you heard") })
            Button(onClick = guarded { model.checkDictation(typed) }, modifier = Modifier.testTag("check-dictation")) { Text("Check") }
        }
        if (actions.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                actions.forEach { TextButton(onClick = guarded(it.onClick), modifier = Modifier.testTag(it.tag)) { Text(it.label) } }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Space.s, if (state.prefs.mirrored) Alignment.Start else Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when {
                state.recording -> {
                    LinearProgressIndicator(
                        progress = { meter.level.coerceIn(0f, 1f) },
                        modifier = Modifier.weight(1f).testTag("level-meter"),
                    )
                    Text("%.0f s".format(meter.seconds), style = Roles.meta)
                    Button(onClick = record, modifier = Modifier.testTag("stop")) {
                        // The icon is unlabelled because the "Stop" text names the action.
                        Icon(StudyIcons.Stop, contentDescription = null, modifier = Modifier.size(20.dp))
                        Spacer(modifier = Modifier.width(Space.s))
                        Text("Stop", maxLines = 1)
                    }
                }
                state.recognizing -> {
                    Text("Checking what you said…", style = Roles.supporting, modifier = Modifier.weight(1f))
                    IconButton(onClick = model::cancelRecognition, modifier = Modifier.testTag("cancel-check")) {
                        // The 16dp close icon sits centred over the 30dp spinner.
                        Box(contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(30.dp), strokeWidth = 2.dp)
                            Icon(Icons.Filled.Close, contentDescription = "Cancel speech check", modifier = Modifier.size(16.dp))
                        }
                    }
                }
                else -> {
                    if (canRecord) {
                        TooltipBox(
                            TooltipDefaults.rememberPlainTooltipPositionProvider(),
                            { PlainTooltip { Text("Record yourself") } },
                            rememberTooltipState(),
                        ) {
                            val recordButton: @Composable () -> Unit = {
                                // The "Record" text labels the button, so the icon has none.
                                Icon(StudyIcons.Mic, contentDescription = null, modifier = Modifier.size(20.dp))
                                Spacer(modifier = Modifier.width(Space.s))
                                Text("Record", maxLines = 1)
                            }
                            if (step == Step.Prompt || log.recordFirst) {
                                Button(onClick = guarded(record), modifier = Modifier.testTag("record")) { recordButton() }
                            } else {
                                OutlinedButton(onClick = guarded(record), modifier = Modifier.testTag("record")) { recordButton() }
                            }
                        }
                    }
                    when (step) {
                        Step.Read -> {
                            OutlinedButton(onClick = guarded { model.answer(false) }, modifier = Modifier.testTag("answer-no")) { Text("No") }
                            Button(onClick = guarded { model.answer(true) }, modifier = Modifier.testTag("answer-yes")) { Text("Yes") }
                        }
                        Step.Unpack -> Button(onClick = guarded(model::reveal), modifier = Modifier.testTag("reveal")) { Text("Show meaning") }
                        Step.Recall -> Button(onClick = guarded(model::reveal), modifier = Modifier.testTag("reveal")) { Text("Show answer") }
                        Step.Rate -> RATING_NAMES.forEachIndexed { i, name ->
                            // Four equal buttons share the row; the chosen rating is filled.
                            val modifier = Modifier.weight(1f).testTag("rate-$name")
                            val padding = PaddingValues(horizontal = Space.xs)
                            if (state.rating == i + 1) {
                                Button(onClick = guarded { model.rate(i + 1) }, modifier, contentPadding = padding) { Text(name, maxLines = 1) }
                            } else {
                                FilledTonalButton(onClick = guarded { model.rate(i + 1) }, modifier, contentPadding = padding) { Text(name, maxLines = 1) }
                            }
                        }
                        Step.Offer -> Button(onClick = guarded { model.startFluency(false) }, modifier = Modifier.testTag("read-through")) { Text("Read through") }
                        Step.Fluency -> {
                            OutlinedButton(onClick = guarded(model::playLine), modifier = Modifier.testTag("play-line")) { Text("Play") }
                            Button(onClick = guarded(model::fluencyNext), modifier = Modifier.testTag("next-line")) { Text("Next line") }
                        }
                        Step.Prompt, Step.Listen -> {}
                        else -> if (!log.recordFirst) {
                            Button(onClick = guarded(model::next), modifier = Modifier.testTag("next")) { Text("Next") }
                        }
                    }
                }
            }
        }
    }
}

// Each emit waits for its snackbar, so notices show one at a time.
private suspend fun collectNotices(model: StudyViewModel, snackbar: SnackbarHostState, noticeItem: MutableLongState) {
    model.notices.collect(NoticeCollector(snackbar, noticeItem))
}

// Records the time of every press, observed in the initial pass before children consume it.
private suspend fun AwaitPointerEventScope.trackLastTouch(lastTouch: MutableLongState) {
    // There is no exit; this runs until the pointer-input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Uses uptime, so wall-clock changes do not affect it.
        if (event.type == PointerEventType.Press) lastTouch.longValue = SystemClock.uptimeMillis()
    }
}
