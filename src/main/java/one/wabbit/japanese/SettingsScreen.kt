/*
 * Builds the settings screen as one scrolling column inside a Scaffold. It reads the view model's
 * UI state on each recomposition and passes every change straight to a model setter, so the only
 * state the screen holds itself is whether the restart dialog is open. An edition change is the
 * one action handed back to the caller, through onEdition. Choice and SwitchRow put the click
 * handling on the whole row, so their RadioButton and Switch only mirror state. Export goes
 * through a document-creation launcher, and restarting a stage needs a confirmation dialog drawn
 * after the Scaffold.
 */
package one.wabbit.japanese

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(model: StudyViewModel, onEdition: (Edition) -> Unit, onBack: () -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new ui value recomposes the screen.
    val ui by model.ui.collectAsStateWithLifecycle()
    val palette = MaterialTheme.colorScheme
    val prefs = ui.prefs
    // This is read from model.edition rather than ui. It controls the furigana switch, the
    // readings choice, the export file name and which About notes appear.
    val japanese = model.edition == Edition.Japanese
    // Kept with remember, so it survives recomposition but not recreation of the activity; true
    // means the restart confirmation dialog is showing.
    var showRestart by remember { mutableStateOf(false) }

    // The launcher's input is the suggested file name. The callback gets null when the user
    // cancels the picker, so nothing is exported then.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> if (uri != null) model.exportReports(uri) }

    // A Unit key runs this once when the screen enters composition, not on later recompositions.
    LaunchedEffect(Unit) { model.updateDue() }

    Scaffold(topBar = {
        TopAppBar(title = { Text("Settings") }, navigationIcon = {
            IconButton(onClick = onBack, modifier = Modifier.testTag("settings-back")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            }
        })
    }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner)
                .verticalScroll(rememberScrollState()).padding(horizontal = Space.gutter)
                .padding(bottom = Space.l)
                .testTag("settings-screen")
        ) {
            Section("Language")
            Column(Modifier.selectableGroup()) {
                // Each edition is a radio row, disabled while ui.busy. Picking the edition already
                // in use does nothing; any other goes to onEdition, so the caller carries out the
                // switch.
                for (edition in Edition.entries) {
                    Choice(
                        edition.label,
                        model.edition == edition,
                        enabled = !ui.busy,
                        tag = "edition-${edition.code}",
                    ) { if (edition != model.edition) onEdition(edition) }
                }
            }
            Note("Each language keeps its own place, reviews and settings.")
            Section("Course and stage")
            Column(Modifier.selectableGroup()) {
                // Unlike the edition rows, chooseStage is called even when the tapped stage is
                // already ui.stage.
                for (stage in model.stages) {
                    Choice(stageLabel(stage), ui.stage == stage,
                        enabled = !ui.busy, tag = "stage-$stage") { model.chooseStage(stage) }
                }
            }

            Section("Practice")
            // The subtitle depends on edition.speechCheck, and so does whether the next switch is
            // shown at all.
            SwitchRow("Say sentences aloud",
                if (model.edition.speechCheck)
                    "After you understand a sentence you can say it, and the app sometimes asks you to. Between scenes it may give you an English sentence to say in Japanese."
                else
                    "After you hear a sentence, you can record yourself and compare by ear.",
                prefs.speakStep, model::setSpeakStep, tag = "switch-speak")
            if (model.edition.speechCheck)
                SwitchRow("Check my speech automatically",
                    "When off, your recordings are kept to replay and checked only when you ask. Speaking from an English sentence needs this on.",
                    prefs.checkSpeech, model::setCheckSpeech, tag = "switch-check")
            SwitchRow("Listening tasks",
                "Dictations between scenes: listen, then write what you hear.",
                prefs.listening, model::setListening, tag = "switch-listening")
            SwitchRow("Offer read-throughs",
                "After a scene, offer to read or hear it through, for fluency.",
                prefs.readThroughs, model::setReadThroughs, tag = "switch-read-throughs")
            if (japanese)
                SwitchRow("Furigana before answering",
                    "Readings show before you answer; your answers then count for meaning only.",
                    prefs.furiganaFirst, model::setFuriganaFirst, tag = "switch-furigana-first")
            SwitchRow("Play sentences automatically",
                "Plays the audio once you've answered, unless you're asked to say it first. After you record, it always plays.",
                prefs.autoPlay, model::setAutoPlay, tag = "switch-autoplay")
            Label("Playback speed")
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                // Chips are matched by exact float equality, so a stored speed outside these three
                // values leaves no chip selected. The label for 1.0f renders as "1.0×".
                for (s in listOf(0.75f, 1.0f, 1.15f))
                    FilterChip(prefs.speed == s, { model.speed(s) }, label = { Text("${s}×") })
            }

            Section("Display")
            if (japanese) {
                Label("Readings")
                Column(Modifier.selectableGroup()) {
                    // These rows leave enabled at its default of true, so unlike the language and
                    // stage rows they stay usable while ui.busy.
                    Choice("Furigana", prefs.readingStyle == ReadingAid.Furigana, tag = "style-furigana") { model.setReadingStyle(ReadingAid.Furigana) }
                    Choice("Romaji", prefs.readingStyle == ReadingAid.Romaji, tag = "style-romaji") { model.setReadingStyle(ReadingAid.Romaji) }
                }
                Note("What the readings switch at the top of the study screen shows.")
            }
            Label("Sentence size")
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                // As with speed, a stored size not in this list leaves every chip unselected.
                for (s in listOf(28, 32, 36, 40))
                    FilterChip(prefs.sentenceSize == s, { model.setSentenceSize(s) },
                        label = { Text("$s") },
                        modifier = Modifier.semantics { contentDescription = "Sentence size $s" })
            }
            SwitchRow("Mirror controls",
                "Puts the main action on the left, for left-handed use.",
                prefs.mirrored, model::setMirrored, tag = "switch-mirrored")

            Section("Data")
            // This is only the name suggested to the system picker; the user can change it before
            // saving.
            val exportName = if (japanese) "japanese-corrections.json" else "vietnamese-corrections.json"
            TextButton(
                onClick = { exportLauncher.launch(exportName) },
                modifier = Modifier.testTag("export-reports"),
                contentPadding = PaddingValues(horizontal = 0.dp)
            ) { Text("Export corrections…") }
            // This button only opens the dialog, and it is disabled while ui.busy. The error
            // colour marks it as destructive.
            TextButton(onClick = { showRestart = true },
                modifier = Modifier.testTag("restart-stage"),
                enabled = !ui.busy,
                colors = ButtonDefaults.textButtonColors(contentColor = palette.error),
                contentPadding = PaddingValues(horizontal = 0.dp)
            ) {
                // The stage value "All" stands for the whole course, so the wording switches from
                // a named stage to the beginning.
                Text(if (ui.stage == "All") "Restart from the beginning…"
                     else "Restart ${stageLabel(ui.stage)}…")
            }

            Section("About")
            if (japanese) {
                // corpusTotal comes from ui state, so this count follows the model rather than a
                // fixed number.
                Note("${ui.corpusTotal} sentences with offline audio and notes. Your takes are checked on this phone and deleted when you move on.")
                Note("Speech recognition: SenseVoiceSmall, by Alibaba Group (FunAudioLLM), under the FunASR Model License; run with sherpa-onnx.")
                Note("Sentences and notes have model review; native review is pending. Voices: AivisSpeech にせ, 観測症, ほのか, わかな and かりん (ACML 1.0). ほのか, わかな and かりん: AI by ぽいロード (リアボVC); the speakers' rights were purchased by the model author.")
                Note("Dictionary: JMdict and KANJIDIC2, by the Electronic Dictionary Research and Development Group, CC BY-SA 4.0. Kanji strokes: KanjiVG, CC BY-SA 3.0.")
            } else {
                // Same layout as the Japanese branch, but with a different count text, voice note
                // and dictionary credit.
                Note("${ui.corpusTotal} Northern (Hà Nội) sentences in 16 conversations, with offline audio. Recordings of your voice are kept for replay only; speech checking is Japanese-only for now.")
                Note("Sentences and notes have model review; native review and native listening are pending. The voice is provisional.")
                Note("Dictionary: English Wiktionary, via Kaikki.org, CC BY-SA 4.0 and GFDL. Senses are listed by headword, not chosen for the sentence.")
            }
        }
    }
    // The dialog is drawn outside the Scaffold's content. Tapping outside it, Back or Cancel all
    // just set showRestart to false.
    if (showRestart) {
        // Confirming calls restartStage and then closes the dialog. The confirm button is also
        // disabled while ui.busy, so a restart cannot be sent while the model reports it is busy.
        AlertDialog(
            onDismissRequest = { showRestart = false },
            confirmButton = {
                TextButton(onClick = {
                    model.restartStage(); showRestart = false
                }, modifier = Modifier.testTag("confirm-restart"),
                    enabled = !ui.busy,
                    colors = ButtonDefaults.textButtonColors(contentColor = palette.error)
                ) { Text("Restart") }
            },
            dismissButton = { TextButton({ showRestart = false }) { Text("Cancel") } },
            title = {
                Text(if (ui.stage == "All") "Restart from the beginning?"
                     else "Restart ${stageLabel(ui.stage)}?")
            },
            text = {
                val scope = if (ui.stage == "All") "the course" else "this stage"
                Text(
                    "You are at ${ui.position} / ${ui.total}. Restarting begins $scope " +
                    "again from its first sentence. Recall cards, marks, reports and history " +
                    "are kept. This can't be undone."
                )
            }
        )
    }
}

/**
 * The heading() semantics let accessibility services jump between sections; Label and Note carry
 * no such marker.
 */
@Composable
private fun Section(title: String) = Text(
    title, Modifier.padding(top = Space.l, bottom = Space.xs).semantics { heading() },
    color = MaterialTheme.colorScheme.primary, style = Roles.title
)

/**
 * Titles a group of chips or radio rows inside a section, with more top padding than a Note.
 */
@Composable
private fun Label(text: String) = Text(
    text, Modifier.padding(top = Space.m, bottom = Space.xs),
    color = MaterialTheme.colorScheme.onSurfaceVariant, style = Roles.label
)

/**
 * Secondary explanatory text placed just under the control it describes.
 */
@Composable
private fun Note(text: String) = Text(
    text, Modifier.padding(top = Space.xs),
    color = MaterialTheme.colorScheme.onSurfaceVariant, style = Roles.supporting
)

/**
 * The whole row is selectable with the RadioButton role, and its height is at least 48dp, so the
 * full width is one touch target. An empty tag adds no testTag, so untagged rows cannot be found
 * by tag in tests.
 */
@Composable
private fun Choice(
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    tag: String = "",
    onClick: () -> Unit,
) = Row(
    Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(
        selected = selected, onClick = onClick, role = Role.RadioButton, enabled = enabled
    ).let { if (tag.isEmpty()) it else it.testTag(tag) },
    verticalAlignment = Alignment.CenterVertically
) {
    // A null onClick leaves the radio with no click handling of its own, so taps go to the row's
    // selectable modifier and fire onClick once.
    RadioButton(selected, onClick = null)
    Spacer(Modifier.width(Space.m))
    Text(label, style = Roles.body)
}

/**
 * toggleable passes the inverted value to onToggle, so tapping a checked row calls
 * onToggle(false). The rows render checked from prefs, so the switch changes only after the model
 * updates the state.
 */
@Composable
private fun SwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
    tag: String = ""
) = Row(
    Modifier.fillMaxWidth()
        .padding(top = Space.m)
        .toggleable(
            value = checked,
            role = Role.Switch,
            onValueChange = onToggle
        )
        .let { if (tag.isEmpty()) it else it.testTag(tag) },
    verticalAlignment = Alignment.CenterVertically
) {
    // Weight 1f gives the text all the width the Spacer and Switch leave, which keeps the Switch
    // at the row's end and lets long subtitles wrap.
    Column(Modifier.weight(1f)) {
        Text(title, style = Roles.body)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = Roles.supporting)
    }
    Spacer(Modifier.width(Space.m))
    // A null onCheckedChange leaves the Switch with no click handling, so it only reflects checked
    // and the row's toggleable handles the tap.
    Switch(checked = checked, onCheckedChange = null)
}
