/*
 * Robolectric tests for NativeSpeechBridge, driven end to end through MainActivity. Messages enter
 * through the registered JavaScript interface as the page would send them, and the main looper is
 * idled so the bridge's posted dispatch runs. The shadow speech recognizer and media player then
 * fire the callbacks. Assertions read the events back out of the scripts the WebView recorded,
 * split by receiver, so they check both the order and the exact JSON each event carries.
 */
package com.rennovan.alfares.english

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class NativeSpeechBridgeTest {
    private fun LaunchedApp.post(json: String) {
        (shadowOf(webView).getJavascriptInterface("englishRamiSpeechNative") as WebkitMessageHandlerShim).postMessage(json)
        // Idling is needed because handleMessage only posts the work to the main looper.
        idle()
    }

    /**
     * Keeps only calls to the given receiver and strips the guard and the emit wrapper, leaving
     * the argument list, such as 1, "start", {}.
     */
    private fun LaunchedApp.events(receiver: String) = scripts.filter { it.startsWith("window.$receiver") }
        .map { it.substringAfter(".emit(").removeSuffix(");") }

    private fun LaunchedApp.speechEvents() = events("__englishRamiSpeechBridge")

    private fun LaunchedApp.audioEvents() = events("__englishRamiNativeAudio")

    private fun LaunchedApp.grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /**
     * The shadow of the recognizer created last, which is the one the bridge uses after a start.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun results(vararg transcripts: String, confidences: FloatArray? = null) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*transcripts))
        // With null confidences the score array reads back as null, so every alternative reports
        // confidence 0.
        putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, confidences)
    }

    @Test
    fun recognitionReportsResultsNoMatchErrorsStopAndAbortToThePage() {
        val app = LaunchedApp()
        app.grantMicrophone()
        app.finishPage()
        // finishPage, with the permission granted, has already created the recognizer; the start
        // must reuse it rather than create another.
        val prepared = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        app.post("""{"action":"start","id":1,"lang":"en-US","continuous":false,"interimResults":true,"maxAlternatives":2,"contextualStrings":["apple"]}""")
        assertTrue(prepared === ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val intent = recognizer().lastRecognizerIntent
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
        assertEquals(2, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0))
        // The bridge only sends biasing strings on Android 13 and later, so this check depends on
        // the SDK the test runs on.
        assertEquals(listOf("apple"), intent.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS))
        recognizer().triggerOnReadyForSpeech(Bundle())
        recognizer().triggerOnPartialResults(results("app"))
        // Three transcripts against maxAlternatives 2 drop maple. The earlier partial result
        // carries no scores and so reports confidence 0.
        recognizer().triggerOnResults(results("apple", "apples", "maple", confidences = floatArrayOf(0.9f, 0.5f, 0.1f)))
        assertEquals(
            listOf(
                """1, "start", {}""",
                """1, "result", {"alternatives":[{"transcript":"app","confidence":0}],"isFinal":false}""",
                """1, "result", {"alternatives":[{"transcript":"apple","confidence":0.9},{"transcript":"apples","confidence":0.5}],"isFinal":true}""",
                """1, "end", {}""",
            ),
            app.speechEvents(),
        )

        app.scripts.clear()
        // Without interimResults the partial result is ignored, and ERROR_NO_MATCH yields nomatch
        // and end instead of an error.
        app.post("""{"action":"start","id":2,"interimResults":false}""")
        recognizer().triggerOnPartialResults(results("ignored"))
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        app.post("""{"action":"start","id":3}""")
        // A speech timeout becomes the no-speech error followed by end.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        assertEquals(listOf("""2, "nomatch", {}""", """2, "end", {}""", """3, "error", {"error":"no-speech"}""", """3, "end", {}"""), app.speechEvents())

        app.scripts.clear()
        app.post("""{"action":"start","id":4,"continuous":true}""")
        // In continuous mode the result doesn't end the recognition. After stop, the next result
        // is the last one and end follows.
        recognizer().triggerOnResults(results("one"))
        assertEquals(listOf("""4, "result", {"alternatives":[{"transcript":"one","confidence":0}],"isFinal":true}"""), app.speechEvents())
        app.post("""{"action":"stop","id":4}""")
        recognizer().triggerOnResults(results("two"))
        assertEquals("""4, "end", {}""", app.speechEvents().last())

        app.scripts.clear()
        app.post("""{"action":"start","id":5}""")
        // Abort reports aborted and end; results arriving afterwards find no current recognition
        // and send nothing.
        app.post("""{"action":"abort","id":5}""")
        recognizer().triggerOnResults(results("late"))
        assertEquals(listOf("""5, "error", {"error":"aborted"}""", """5, "end", {}"""), app.speechEvents())
    }

    @Test
    fun startWithoutPermissionAsksAndWaitsForTheAnswer() {
        // Each answer gets a fresh activity without the microphone permission, so the start has to
        // wait.
        for (granted in listOf(false, true)) {
            val app = LaunchedApp()
            app.post("""{"action":"start","id":7,"lang":"ar-JO"}""")
            val asked = shadowOf(app.activity).lastRequestedPermission
            assertEquals(4127, asked.requestCode)
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            // Pausing and resuming while the request is pending calls stopAll, which must leave
            // the waiting start in place.
            app.controller.pause().resume()
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            if (granted) app.grantMicrophone()
            app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
            app.idle()
            // Granted: the bridge listens in the waiting request's language, and no events come
            // until the recognizer reports ready.
            if (granted) {
                assertEquals("ar-JO", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
                assertEquals(emptyList<String>(), app.speechEvents())
            } else {
                // Denied: the page gets not-allowed followed by end.
                assertEquals(listOf("""7, "error", {"error":"not-allowed"}""", """7, "end", {}"""), app.speechEvents())
            }
        }
    }

    @Test
    fun audioPlaysRelativeSourcesAndAnswersEachPlay() {
        val app = LaunchedApp()
        app.finishPage()
        // Media info with a 1000 ms duration is registered under the absolute address the relative
        // source must resolve to.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://learning-app.example/audio/word.mp3"), ShadowMediaPlayer.MediaInfo(1000, 0))
        app.post("""{"action":"playAudio","id":1,"source":"audio/word.mp3","rate":1.5}""")
        app.post("""{"action":"pauseAudio","id":1}""")
        // The rate changes while paused and is applied on resume.
        app.post("""{"action":"setAudioRate","id":1,"rate":0.75}""")
        app.post("""{"action":"resumeAudio","id":1}""")
        // Advancing two seconds runs past the clip's end, so id 1 completes as played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A source with no media info fails and is answered as available false.
        app.post("""{"action":"playAudio","id":2,"source":"https://cdn.example/missing.mp3","rate":1}""")
        // Starting id 4 cancels id 3, and stopAudio then cancels id 4; neither runs long enough to
        // complete.
        app.post("""{"action":"playAudio","id":3,"source":"/audio/word.mp3","rate":1}""")
        app.post("""{"action":"playAudio","id":4,"source":"/audio/word.mp3","rate":1}""")
        app.post("""{"action":"stopAudio","id":4}""")
        assertEquals(
            listOf("""1, {"played":true}""", """2, {"available":false}""", """3, {"cancelled":true}""", """4, {"cancelled":true}"""),
            app.audioEvents(),
        )
    }

    @Test
    fun pauseEndsRecognitionAndAudioAndDestroyReleasesTheScreen() {
        val app = LaunchedApp()
        app.grantMicrophone()
        app.finishPage()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://learning-app.example/a.mp3"), ShadowMediaPlayer.MediaInfo(1000, 0))
        app.post("""{"action":"start","id":1}""")
        app.post("""{"action":"playAudio","id":1,"source":"a.mp3","rate":1}""")
        // Pausing the activity ends the recognition without an error and cancels the audio.
        app.controller.pause()
        assertEquals(listOf("""1, "end", {}"""), app.speechEvents())
        assertEquals(listOf("""1, {"cancelled":true}"""), app.audioEvents())
        // Destroying the activity must unregister the network callback and destroy the WebView.
        app.controller.stop().destroy()
        assertTrue(shadowOf(app.connectivity).networkCallbacks.isEmpty())
        assertTrue(shadowOf(app.webView).wasDestroyCalled())
    }

    @Test
    fun polyfillScriptGivesThePageTheMessageHandlerBeforeTheIosPolyfill() {
        val script = NativeSpeechBridge.polyfillScript
        // The shim is prepended and contains no part of the iOS polyfill itself.
        assertTrue(script.endsWith(IOS_POLYFILL))
        val shim = script.removeSuffix(IOS_POLYFILL)
        assertTrue(shim.contains("window.webkit.messageHandlers.englishRamiSpeech"))
        assertTrue(shim.contains("native.postMessage(JSON.stringify(message))"))
        assertFalse(shim.contains("IOS"))
    }
}
