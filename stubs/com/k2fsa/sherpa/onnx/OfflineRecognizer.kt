// Stand-in for the sherpa-onnx speech engine (com.k2fsa.sherpa.onnx), which no registry serves.
// It holds only the members LocalRecognizer calls and recognizes nothing: every result is empty text.
package com.k2fsa.sherpa.onnx

class FeatureConfig(val sampleRate: Int, val featureDim: Int)

class OfflineSenseVoiceModelConfig(val model: String, val language: String, val useInverseTextNormalization: Boolean)

class OfflineWhisperModelConfig(
    val encoder: String,
    val decoder: String,
    val language: String,
    val task: String,
    val tailPaddings: Int,
)

class OfflineModelConfig(
    val senseVoice: OfflineSenseVoiceModelConfig? = null,
    val whisper: OfflineWhisperModelConfig? = null,
    val numThreads: Int,
    val provider: String,
    val tokens: String,
)

class OfflineRecognizerConfig(val featConfig: FeatureConfig, val modelConfig: OfflineModelConfig)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {}

    fun release() {}
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {}

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult("")

    fun release() {}
}
