package one.wabbit.japanese

/** Reads the audio samples of the first recording for the presentation. */
internal suspend fun StudyViewModel.checkFirstAudio(pid: Long): FloatArray {
  // Only the file firstFile(pid) returns is read.
  return VoiceCapture.samples(firstFile(pid))
}
