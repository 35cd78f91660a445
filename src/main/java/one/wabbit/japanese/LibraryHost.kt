package one.wabbit.japanese

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/** Draws the route on top of the stack over Home or the study screen; system back pops it. */
@Composable
fun LibraryHost(
    route: Route,
    model: StudyViewModel,
    open: (Route) -> Unit,
    back: () -> Unit,
    switch: (LibraryTab) -> Unit,
    chooseEdition: (Edition) -> Unit,
) {
    BackHandler(onBack = back)
    when (route) {
        Route.Settings -> SettingsScreen(model, onEdition = chooseEdition, onBack = back)
        else -> {}
    }
}
