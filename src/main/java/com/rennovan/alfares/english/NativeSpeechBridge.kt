/*
 * Runs speech recognition and audio playback for a web page in a WebView and reports their
 * progress back to the page as JavaScript calls. JSON messages from the page enter through
 * handleMessage, move to the main thread and are dispatched by action. They act on one current
 * Recognition, a start parked while permission is asked for, and one current Playback; a new start
 * or play first ends the one before it. Recognition events go out as id, type and payload through
 * emit, and audio outcomes as id and payload through emitTo. Until attach is called, events are
 * dropped and relative audio sources have no page URL to resolve against.
 */
package com.rennovan.alfares.english

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

/**
 * Native side of the englishRamiSpeech message handler that IOS_POLYFILL speaks: speech
 * recognition through SpeechRecognizer and audio playback through MediaPlayer, with the answers
 * emitted back into the page.
 */
class NativeSpeechBridge(private val activity: Activity) {
    /**
     * One start request as the page sent it. The same object stays current across the restarts of
     * a continuous recognition, so its id tags every event of that recognition.
     */
    private class Recognition(
        val id: Int,
        val lang: String,
        val continuous: Boolean,
        val interimResults: Boolean,
        val maxAlternatives: Int,
        val contextualStrings: ArrayList<String>,
    ) {
        /**
         * Set on the first onReadyForSpeech, so a continuous recognition that listens again
         * reports "start" only once.
         */
        var started = false
        /**
         * Set by a "stop" message; onResults then finishes the recognition instead of listening
         * again.
         */
        var stopping = false
    }

    /**
     * The current player with its id; rate is the speed that play applies each time the player
     * starts.
     */
    private class Playback(val id: Int, val player: MediaPlayer, var rate: Float) {
        /**
         * True once preparation ends; "resumeAudio" is refused before that, so it can't start a
         * player that is still preparing.
         */
        var prepared = false
    }

    /**
     * Every message is handled through this handler on the main thread, where the recognizer and
     * its callbacks also run.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Receives every emitted event and gives the base URL for relative audio sources; while it is
     * null, nothing reaches the page.
     */
    private var webView: WebView? = null
    /**
     * Kept between recognitions and reused; only stopAll destroys and clears it.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * The request whose events the recognizer callbacks report; null between recognitions, so late
     * callbacks find nothing and are ignored.
     */
    private var recognition: Recognition? = null
    /**
     * A start held while the microphone permission is asked for; it only becomes current when the
     * answer arrives.
     */
    private var waitingForPermission: Recognition? = null
    private var playback: Playback? = null

    fun attach(webView: WebView) {
        this.webView = webView
    }

    /** Called on the JavaScript bridge's thread; the work runs on the main thread. */
    fun handleMessage(json: String) {
        // Parsing runs on the caller's thread, so malformed JSON throws there and nothing is
        // posted.
        val message = JSONObject(json)
        handler.post { dispatch(message) }
    }

    private fun dispatch(message: JSONObject) {
        // A missing id reads as 0.
        val id = message.optInt("id")
        when (message.optString("action")) {
            "start" -> {
                // A missing contextualStrings array gives an empty list.
                val contextualStrings = message.optJSONArray("contextualStrings") ?: JSONArray()
                // A maxAlternatives below 1 is raised to 1, so a sent 0 or -3 still yields one
                // alternative; a missing lang falls back to ar-JO.
                start(
                    Recognition(
                        id,
                        message.optString("lang", "ar-JO"),
                        message.optBoolean("continuous"),
                        message.optBoolean("interimResults"),
                        message.optInt("maxAlternatives", 1).coerceAtLeast(1),
                        ArrayList((0 until contextualStrings.length()).map(contextualStrings::optString)),
                    ),
                )
            }
            "stop" -> recognition?.takeIf { it.id == id }?.let {
                it.stopping = true
                recognizer?.stopListening()
            }
            "abort" -> abort(id)
            "playAudio" -> playAudio(id, message.optString("source"), message.optDouble("rate", 1.0).toFloat())
            "setAudioRate" -> playback?.takeIf { it.id == id }?.let {
                // The new rate is always stored but only pushed to a playing player; a paused one
                // gets it from play on resume.
                it.rate = message.optDouble("rate", 1.0).toFloat()
                if (it.player.isPlaying) it.player.playbackParams = PlaybackParams().setSpeed(it.rate)
            }
            "pauseAudio" -> playback?.takeIf { it.id == id && it.player.isPlaying }?.player?.pause()
            "resumeAudio" -> playback?.takeIf { it.id == id && it.prepared && !it.player.isPlaying }?.let(::play)
            "stopAudio" -> if (playback?.id == id) cancelAudio()
        }
    }

    private fun hasPermission() =
        activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun start(request: Recognition) {
        // Only one recognition listens at a time: a new start ends the one before it.
        cancelRecognition()
        // Without the permission the request is parked, not started, and the answer arrives
        // through onSpeechPermissionResult.
        if (!hasPermission()) {
            waitingForPermission = request
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), SPEECH_PERMISSION_REQUEST)
            return
        }
        listen(request)
    }

    fun onSpeechPermissionResult(granted: Boolean) {
        // Returns when no start is waiting, so a repeated answer is ignored; the slot is cleared
        // before listening or failing.
        val request = waitingForPermission ?: return
        waitingForPermission = null
        if (granted) {
            listen(request)
        } else {
            // A refusal reaches the page as error not-allowed followed by end.
            fail(request, "not-allowed")
        }
    }

    /** Creates the recognizer ahead of the first start, so a start only has to begin listening. */
    fun prepareForFastRecognition() {
        // Only done when the permission is already granted; otherwise listen creates the
        // recognizer on first use.
        if (recognizer == null && hasPermission()) recognizer = createRecognizer()
    }

    private fun createRecognizer(): SpeechRecognizer =
        SpeechRecognizer.createSpeechRecognizer(activity).apply {
            // Each callback looks up the current recognition when it fires and returns if there is
            // none, so results after an abort, cancel or finish are dropped.
            setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    val request = recognition ?: return
                    if (request.started) return
                    request.started = true
                    emit(request.id, "start")
                }

                override fun onPartialResults(partialResults: Bundle?) {
                    // Partial results are reported only when the page asked for interim results,
                    // and never when empty.
                    val request = recognition?.takeIf { it.interimResults } ?: return
                    val alternatives = alternatives(request, partialResults)
                    if (alternatives.length() > 0) emitResult(request, alternatives, false)
                }

                override fun onResults(results: Bundle?) {
                    val request = recognition ?: return
                    val alternatives = alternatives(request, results)
                    // A final pass with no transcripts is reported as nomatch instead of as an
                    // empty result.
                    if (alternatives.length() == 0) {
                        emit(request.id, "nomatch")
                    } else {
                        emitResult(request, alternatives, true)
                    }
                    // A continuous recognition listens again with the same request, so the page
                    // gets one result per utterance and no end until it is stopped or fails.
                    if (request.continuous && !request.stopping) {
                        startListening(intentFor(request))
                    } else {
                        finishRecognition(request)
                    }
                }

                override fun onError(error: Int) {
                    val request = recognition ?: return
                    // No match is not reported as an error: the page gets nomatch and then end.
                    // Every other code goes through errorName and fail.
                    if (error == SpeechRecognizer.ERROR_NO_MATCH) {
                        emit(request.id, "nomatch")
                        finishRecognition(request)
                    } else {
                        fail(request, errorName(error))
                    }
                }

                override fun onBeginningOfSpeech() = Unit
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() = Unit
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })
        }

    private fun listen(request: Recognition) {
        // Reuses the prepared recognizer when there is one. recognition is set before
        // startListening so the first callback can find it.
        val recognizer = recognizer ?: createRecognizer().also { recognizer = it }
        recognition = request
        recognizer.startListening(intentFor(request))
    }

    /**
     * Free-form recognition in the request's language, with partial results and the result count
     * as the page asked.
     */
    private fun intentFor(request: Recognition) = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, request.lang)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, request.interimResults)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, request.maxAlternatives)
        // The polyfill advertises fastEndpoint: a short pause ends the utterance.
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, FAST_ENDPOINT_MILLIS)
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, FAST_ENDPOINT_MILLIS)
        // Biasing strings are only sent on Android 13 and later, and only when the page supplied
        // some.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && request.contextualStrings.isNotEmpty()) {
            putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, request.contextualStrings)
        }
    }

    private fun alternatives(request: Recognition, results: Bundle?): JSONArray {
        // A null bundle or a missing list gives no transcripts, and so an empty array.
        val transcripts = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
        val confidences = results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
        val alternatives = JSONArray()
        // Example: transcripts apple, apples, maple with confidences 0.9, 0.5, 0.1 and
        // maxAlternatives 2 give apple 0.9 and apples 0.5. A transcript with no score at its index
        // gets 0.
        transcripts.take(request.maxAlternatives).forEachIndexed { index, transcript ->
            alternatives.put(
                JSONObject()
                    .put("transcript", transcript)
                    .put("confidence", confidences?.getOrNull(index) ?: 0f),
            )
        }
        return alternatives
    }

    private fun emitResult(request: Recognition, alternatives: JSONArray, isFinal: Boolean) {
        emit(request.id, "result", JSONObject().put("alternatives", alternatives).put("isFinal", isFinal))
    }

    /**
     * Maps recognizer error codes to the error names the page receives; any code not listed here
     * is reported as network.
     */
    private fun errorName(error: Int) = when (error) {
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "no-speech"
        SpeechRecognizer.ERROR_AUDIO -> "audio-capture"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "not-allowed"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
            "language-not-supported"
        else -> "network"
    }

    /**
     * The id can match a waiting start, the current one, or neither. Each match gets error aborted
     * and end; no match does nothing.
     */
    private fun abort(id: Int) {
        waitingForPermission?.takeIf { it.id == id }?.let {
            waitingForPermission = null
            fail(it, "aborted")
        }
        recognition?.takeIf { it.id == id }?.let {
            // Cancel rather than stopListening, so no results follow. The callbacks would drop
            // them anyway once finishRecognition clears recognition.
            recognizer?.cancel()
            fail(it, "aborted")
        }
    }

    /**
     * Ends the current recognition quietly: the page gets end without an error. start and stopAll
     * use it, and a waiting start is left untouched.
     */
    private fun cancelRecognition() = recognition?.let {
        recognizer?.cancel()
        finishRecognition(it)
    }

    /**
     * The page always gets the error before the end.
     */
    private fun fail(request: Recognition, error: String) {
        emit(request.id, "error", JSONObject().put("error", error))
        finishRecognition(request)
    }

    private fun finishRecognition(request: Recognition) {
        // The identity check keeps a request that isn't current, such as a denied waiting start,
        // from clearing the current one; end is emitted either way.
        if (recognition === request) recognition = null
        emit(request.id, "end")
    }

    private fun playAudio(id: Int, source: String, rate: Float) {
        // A previous playback is finished as cancelled before the new one takes its place.
        cancelAudio()
        val player = MediaPlayer()
        val current = Playback(id, player, rate)
        // Made current before the data source is set, so that on failure finishAudio finds it and
        // releases the player.
        playback = current
        try {
            // A blank source, or one that doesn't resolve, is answered as available false right
            // away. With no page URL the source must be absolute; audio/word.mp3 resolves beside
            // the page, /audio/word.mp3 against its host root, and an absolute source is kept.
            require(source.isNotBlank())
            // A relative source is taken against the page's URL.
            player.setDataSource(URL(webView?.url?.let(::URL), source).toString())
        } catch (e: Exception) {
            finishAudio(id, JSONObject().put("available", false))
            return
        }
        // Playback begins as soon as preparation ends, at the stored rate.
        player.setOnPreparedListener {
            current.prepared = true
            play(current)
        }
        // These listeners close over this id, and finishAudio ignores them once another playback
        // is current.
        player.setOnCompletionListener { finishAudio(id, JSONObject().put("played", true)) }
        // Returning true marks the error as handled, so MediaPlayer doesn't also call the
        // completion listener.
        player.setOnErrorListener { _, _, _ ->
            finishAudio(id, JSONObject().put("available", false))
            true
        }
        // Preparation runs asynchronously; nothing plays until the prepared listener runs.
        player.prepareAsync()
    }

    private fun play(current: Playback) {
        // The stored rate is applied each time the player starts, on the first play and on every
        // resume.
        current.player.start()
        current.player.playbackParams = PlaybackParams().setSpeed(current.rate)
    }

    /**
     * Reports cancelled under the current playback's id, and does nothing when no playback is
     * current.
     */
    private fun cancelAudio() = playback?.let { finishAudio(it.id, JSONObject().put("cancelled", true)) }

    private fun finishAudio(id: Int, payload: JSONObject) {
        // Only the current playback can be finished, so a second outcome for the same id, or one
        // from an older player, is dropped.
        val current = playback?.takeIf { it.id == id } ?: return
        playback = null
        current.player.release()
        // The page receives id and payload, for example 3, {"cancelled":true}.
        emitTo("__englishRamiNativeAudio", "$id, $payload")
    }

    /** On pause and destroy: ends recognition and audio; a start waiting on the permission stays. */
    fun stopAll() {
        cancelRecognition()
        // The recognizer is destroyed after the cancel, and the next listen creates a new one.
        recognizer?.destroy()
        recognizer = null
        cancelAudio()
    }

    /**
     * Example: emit(1, "start") sends 1, "start", {}. The type is quoted as a JSON string, and the
     * payload defaults to an empty object.
     */
    private fun emit(id: Int, type: String, payload: JSONObject = JSONObject()) =
        emitTo("__englishRamiSpeechBridge", "$id, ${JSONObject.quote(type)}, $payload")

    /**
     * The call first checks that the receiver exists on window, so events sent before the page
     * installs it are lost without a script error.
     */
    private fun emitTo(receiver: String, arguments: String) =
        webView?.evaluateJavascript("window.$receiver && window.$receiver.emit($arguments);", null)

    companion object {
        // Request code that start passes to requestPermissions for the microphone.
        const val SPEECH_PERMISSION_REQUEST = 4127
        // Silence length used for both complete and possibly complete input, after which the
        // recognizer ends an utterance.
        private const val FAST_ENDPOINT_MILLIS = 700L

        /**
         * Gives the page the iOS message handler on top of the englishRamiSpeechNative interface,
         * then runs IOS_POLYFILL. Both parts leave an existing install alone, so injecting twice
         * does no harm.
         */
        val polyfillScript: String = """
(() => {
  const native = window.englishRamiSpeechNative;
  if (!native || window.webkit?.messageHandlers?.englishRamiSpeech) return;
  window.webkit = window.webkit || {};
  window.webkit.messageHandlers = window.webkit.messageHandlers || {};
  window.webkit.messageHandlers.englishRamiSpeech = {
    postMessage(message) {
      native.postMessage(JSON.stringify(message));
    }
  };
})();
""".trimStart() + IOS_POLYFILL
    }
}
