/*
 * Saves samples to path, then copies it over firstFile(pid) unless detail is "practice".
 */
package one.wabbit.japanese

import java.io.File

internal fun StudyViewModel.recordSaveAudio(samples: FloatArray, path: File, detail: String, pid: Long) {
    VoiceCapture.wav(samples, path)
    if (detail != "practice" ) {
        path.copyTo( firstFile(pid), overwrite = true)
    }
}
