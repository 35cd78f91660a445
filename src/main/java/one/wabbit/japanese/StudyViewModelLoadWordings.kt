/*
 * Replaces wordings with those loaded for the release of corpus, which must already be set.
 */
package one.wabbit.japanese

import android.app.Application

internal fun StudyViewModel.loadWordings(app: Application) {
  wordings = Wordings.load(app, corpus.release)
}
