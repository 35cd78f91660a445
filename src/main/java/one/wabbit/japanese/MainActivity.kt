/*
 * Runs the app's single Compose screen: it keeps the chosen edition in state, gets one
 * StudyViewModel per edition, and shows the home or study screen beneath a stack of routes drawn
 * on top. Switching edition stops the current model, clears the route stack and, unless a test
 * database is set, saves the edition code in preferences.
 */
package one.wabbit.japanese

import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
	/**
	 * Models are stored in the activity's ViewModelStore under the edition code, so each edition
	 * keeps its own model across configuration changes, and the factory runs only when that key
	 * has no model yet.
	 */
	private fun createModel(testDatabase: String?, edition: Edition): StudyViewModel = ViewModelProvider(
		this,
		object : ViewModelProvider.Factory {
			// The factory always builds a StudyViewModel, so the cast holds for the StudyViewModel
			// class requested below.
			@Suppress("UNCHECKED_CAST")
			override fun <T: ViewModel> create(modelClass: Class<T>): T = StudyViewModel(
				application,
				testDatabase ?: edition.database,
				edition,
				(
					application as JapaneseApplication
				).corpora,
			) as T
		},
	)[edition.code, StudyViewModel::class.java]

	private fun switchEdition(
		model: StudyViewModel,
		stack: MutableList<Route>,
		testDatabase: String?,
		preferences: SharedPreferences,
		edition: MutableState<Edition>,
		next: Edition,
	) {
		// The old model is stopped before the edition changes, because the new edition value makes
		// the UI fetch a different model.
		model.stopForBackground()
		stack.clear()
		edition.value = next
		// With a test database set, the saved edition in preferences is left unchanged.
		if (testDatabase == null) {
			preferences.edit().putString("edition", next.code).apply()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		enableEdgeToEdge()
		val testDatabase: String? = null
		val preferences = getSharedPreferences("app", MODE_PRIVATE)
		val savedEdition = Edition.of(preferences.getString("edition", null))
		setContent {
			val currentEdition = remember { mutableStateOf(savedEdition) }
			val edition = currentEdition.value
			// Keying on the edition makes a switch fetch that edition's model, start a fresh empty
			// route stack and reset studying to false.
			val model = remember(edition.ordinal) { createModel(testDatabase, edition) }
			val studying = rememberSaveable(edition) { mutableStateOf(false) }
			val stack = remember(edition.ordinal) { mutableStateListOf<Route>() }
			JourneyTheme {
				Box(Modifier.fillMaxSize()) {
					// Hide the underlying screen from accessibility while a route is shown on top.
					Box(
						if (stack.isEmpty()) {
							Modifier.fillMaxSize()
						} else {
							Modifier.fillMaxSize().clearAndSetSemantics {}
						},
					) {
						if (studying.value) {
							StudyScreen(
								model,
								{ studying.value = false },
								{ next -> stack.add(next) },
							)
						} else {
							HomeScreen(
								model = model,
								onContinue = {
									model.continueStudy()
									studying.value = true
								},
								onReviewOnly = {
									model.reviewOnly()
									studying.value = true
								},
								onLibrary = {
									model.libraryOpened()
									stack.add(Route.Library())
								},
								onSettings = {
									stack.add(Route.Settings)
								},
								onEdition = { next -> switchEdition(model, stack, testDatabase, preferences, currentEdition, next) },
							)
						}
					}
					// Only the top route is drawn; back pops it, and switch replaces it in place
					// with a Library route, so back skips the replaced one.
					val route = stack.lastOrNull()
					if (route != null) {
						LibraryHost(
							route = route,
							model = model,
							open = { next -> stack.add(next) },
							back = { stack.removeAt(stack.lastIndex) },
							switch = { next -> stack[stack.lastIndex] = Route.Library(next) },
							chooseEdition = { next ->
								stack.clear()
								switchEdition(model, stack, testDatabase, preferences, currentEdition, next)
							},
						)
					}
				}
			}
		}
	}
}
