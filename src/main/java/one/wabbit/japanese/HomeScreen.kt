/*
 * Draws the course home screen. It collects the view model's UI state and works out one line
 * saying what Continue will resume. It offers Continue, review-only, library, settings and
 * edition-switching actions. Navigation goes back to the caller through the lambda parameters;
 * only the due-count refresh and the stage choice call the view model directly. A local flag opens
 * a stage-picker dialog, drawn outside the scrolling column, which calls chooseStage and closes on
 * selection.
 */
package one.wabbit.japanese

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The screen does not navigate itself: Continue, review-only, Library, Settings and edition chips
 * only invoke the matching callback, so the caller decides where each leads.
 */
@Composable
fun HomeScreen(
    model: StudyViewModel,
    onContinue: () -> Unit,
    onReviewOnly: () -> Unit,
    onLibrary: () -> Unit,
    onSettings: () -> Unit,
    onEdition: (Edition) -> Unit,
) {
    // Reading state through the delegate makes every field change recompose the screen; collection
    // pauses while the lifecycle is below STARTED.
    val state by model.ui.collectAsStateWithLifecycle()
    val scheme = MaterialTheme.colorScheme
    // Held with remember rather than rememberSaveable, so an open stage dialog closes after a
    // configuration change recreates the composition.
    val showStageDialog = remember { mutableStateOf(false) }
    // Keyed on loading, so the effect restarts each time loading flips. It asks for a fresh due
    // count on first composition if already loaded, and again whenever a load finishes.
    LaunchedEffect(state.loading) {
        if (!state.loading) {
            model.updateDue()
        }
    }
    val lesson = state.lesson
    // Branch order is the priority: loading beats an error, an error beats a finished review, and
    // the step checks only run once a lesson exists. For example, lesson "Café" with step Offer
    // gives "Read-through · Café".
    val nextSceneTitle = when {
        state.loading -> "Loading the course…"
        // The elvis only satisfies the type checker, because a delegated property cannot be
        // smart-cast after the null check above.
        state.error != null -> state.error ?: ""
        state.reviewDone -> "The course, from where you were"
        // With stage "All", stageLabel gives "Whole course" and this reads "End of whole course:
        // check for reviews".
        lesson == null && state.finished -> "End of ${stageLabel(state.stage).lowercase()}: check for reviews"
        lesson == null -> "The next scene"
        state.step == Step.Offer || state.step == Step.Fluency -> "Read-through · ${lesson.title}"
        state.review || state.reviewing -> "Review · ${lesson.title}"
        else -> {
            val sceneIndex = state.scene.indexOfFirst { it.id == lesson.id }
            val sceneLabel = if (sceneIndex >= 0) " · line ${sceneIndex + 1} of ${state.scene.size}" else ""
            lesson.title + sceneLabel
        }
    }

    Surface(Modifier.fillMaxSize(), color = scheme.background) {
        // System-bar padding is applied before verticalScroll, so scrolled content stays inside
        // the insets instead of sliding under the bars.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.gutter)
                .testTag("home"),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The weight lets the title take all space left over, pushing the edition chips to
                // the row's end; heading semantics let screen readers jump to it.
                Text(
                    model.edition.label,
                    Modifier
                        .weight(1f)
                        .semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                )
                // With a single edition no switcher is drawn. Tapping the already-selected chip
                // does nothing, so onEdition only ever receives a different edition.
                if (Edition.entries.size > 1) {
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
                        Edition.entries.forEach { edition ->
                            FilterChip(
                                selected = edition == model.edition,
                                onClick = { if (edition != model.edition) onEdition(edition) },
                                label = { Text(edition.code.uppercase()) },
                                modifier = Modifier.testTag("home-edition-${edition.code}"),
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(Space.l))

            Text(
                "Next",
                color = scheme.onSurfaceVariant,
                style = Roles.meta,
            )
            Text(
                nextSceneTitle,
                modifier = Modifier
                    .padding(top = Space.xs, bottom = Space.m)
                    .testTag("home-next"),
                style = Roles.translation,
            )
            // Disabled while loading or when an error is set, since the heading above then shows
            // that state instead of a destination.
            Button(
                onClick = onContinue,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .testTag("continue-study"),
                enabled = !state.loading && state.error == null,
            ) {
                Text("Continue")
            }
            // Shown only when something is due and loading has finished. Unlike Continue, it does
            // not check the error field.
            if (state.dueTargets > 0 && !state.loading) {
                OutlinedButton(
                    onClick = onReviewOnly,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .padding(top = Space.s)
                        .testTag("review-only"),
                ) {
                    Text("Review only · ${state.dueTargets} due")
                }
            }

            Spacer(Modifier.height(Space.l))
            HorizontalDivider(color = scheme.outlineVariant)
            // The whole row is the tap target; it only raises the dialog flag, and the stage
            // itself changes inside the dialog.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .clickable(onClickLabel = "Choose a stage") {
                        showStageDialog.value = true
                    }
                    .testTag("home-stage"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Course", style = Roles.body)
                    // Reads, for example, "Whole course · 12 of 40", using the position and total
                    // straight from the UI state.
                    Text(
                        "${stageLabel(state.stage)} · ${state.position} of ${state.total}",
                        color = scheme.onSurfaceVariant,
                        style = Roles.supporting,
                    )
                }
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = scheme.onSurfaceVariant,
                )
            }

            // Only the Japanese edition mentions kanji. The row shares Continue's enabled rule,
            // while Settings below stays enabled even during loading or an error.
            HomeRow("Library",
                if (model.edition == Edition.Japanese) "Words, kanji, grammar and scenes you've met" else "Words, grammar and scenes you've met",
                "home-library",
                onClick = onLibrary,
                enabled = !state.loading && state.error == null,
            )
            HomeRow("Settings", "Practice, display, language and data", "home-settings",
                onClick = onSettings)
        }
    }

    // Placed after the Surface so the dialog is not part of the scrolling column; dismissing it or
    // tapping Cancel only clears the flag without changing the stage.
    if (showStageDialog.value) {
        AlertDialog(
            onDismissRequest = { showStageDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showStageDialog.value = false }) { Text("Cancel") }
            },
            title = { Text("Stage") },
            text = {
                Column(Modifier.selectableGroup()) {
                    // One radio row per entry in model.stages, with the entry equal to state.stage
                    // marked selected; picking one calls chooseStage and closes the dialog.
                    model.stages.forEach { value ->
                        val selected = state.stage == value
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = selected,
                                    role = Role.RadioButton,
                                    onClick = {
                                        model.chooseStage(value)
                                        showStageDialog.value = false
                                    },
                                )
                                .testTag("stage-$value"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the RadioButton takes no clicks of its own; the
                            // enclosing selectable row handles the tap and makes the whole line
                            // one accessible radio target.
                            RadioButton(
                                selected = state.stage == value,
                                onClick = null,
                            )
                            Spacer(Modifier.width(Space.m))
                            Text(stageLabel(value))
                        }
                    }
                }
            },
        )
    }
}

/**
 * Shared layout for the Library and Settings rows: title over a muted subtitle, with a trailing
 * arrow. When enabled is false the row ignores taps but draws the same.
 */
@Composable
private fun HomeRow(
    title: String,
    subtitle: String,
    tag: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, style = Roles.body)
            Text(subtitle, color = scheme.onSurfaceVariant, style = Roles.supporting)
        }
        // The arrow is decorative, so its content description is null and screen readers announce
        // only the row's texts.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = scheme.onSurfaceVariant,
        )
    }
}

/** The learner-facing name of a stage code from StudyViewModel.STAGES. */
fun stageLabel(stage: String): String = when (stage) {
    "All" -> "Whole course"
    "EverydayIntermediate" -> "Everyday intermediate"
    "AdvancedConversation" -> "Advanced conversation"
    "ReadingExtension" -> "Reading extension"
    else -> stage
}
