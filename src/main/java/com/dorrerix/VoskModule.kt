/*
 * Bridges Vosk speech recognition to React Native: loadModel opens a model on a worker thread,
 * start builds a recognizer (optionally limited to a grammar) and a speech service with this
 * module as listener, and each hypothesis JSON is reduced to its text and emitted as an event. The
 * three fields are shared between the JavaScript thread, the loading thread and the listening
 * thread. A set speechService means listening is in progress, and each ending callback (final
 * result, error, timeout) releases it so start can run again.
 */
package com.dorrerix

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/** Vosk models listen at 16 kHz. */
private const val SAMPLE_RATE = 16000f

class VoskModule(reactContext: ReactApplicationContext) : NativeVoskSpec(reactContext), RecognitionListener {
    @Volatile private var model: Model? = null
    @Volatile private var recognizer: Recognizer? = null
    @Volatile private var speechService: SpeechService? = null

    override fun loadModel(modelPath: String, promise: Promise) {
        // The old model is closed and cleared first, so start rejects with NO_MODEL until the new
        // load finishes.
        model?.close()
        model = null
        // Off the JavaScript thread: a model is large.
        Thread {
            try {
                model = Model(modelPath)
                // The promise resolves only after the field holds the new model.
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject(e)
            }
        }.start()
    }

    override fun unload() {
        // stop delivers onFinalResult, which releases the recognizer and the speech service.
        speechService?.stop()
        // This also releases the recognizer when nothing was listening and no final result
        // arrives.
        cleanRecognizer()
        model?.close()
        model = null
    }

    override fun start(options: ReadableMap?, promise: Promise) {
        // A local copy keeps the null check and the recognizer on the same model if loadModel or
        // unload changes the field meanwhile.
        val model = model
        if (model == null) {
            promise.reject("NO_MODEL", "Model is not loaded")
            return
        }
        if (speechService != null) {
            promise.reject("ALREADY_LISTENING", "Recognition is already running")
            return
        }
        try {
            val grammar = options?.takeIf { it.hasKey("grammar") }?.getArray("grammar")
            // The grammar becomes a JSON array string, e.g. ["hola", "[unk]"] gives
            // "[\"hola\",\"[unk]\"]".
            val recognizer = if (grammar == null) Recognizer(model, SAMPLE_RATE)
                else Recognizer(model, SAMPLE_RATE, JSONArray(grammar.toArrayList()).toString())
            this.recognizer = recognizer
            val speechService = SpeechService(recognizer, SAMPLE_RATE)
            this.speechService = speechService
            if (options?.hasKey("timeout") == true) speechService.startListening(this, options.getInt("timeout"))
            else speechService.startListening(this)
            promise.resolve(null)
        } catch (e: Exception) {
            // Releasing here keeps a half-built speech service from leaving speechService set,
            // which would make every later start fail with ALREADY_LISTENING.
            cleanRecognizer()
            promise.reject(e)
        }
    }

    override fun stop() {
        speechService?.stop()
    }

    override fun addListener(eventName: String) {}

    override fun removeListeners(count: Double) {}

    override fun onPartialResult(hypothesis: String) {
        // optString gives "" when the key is missing.
        emitOnPartialResult(JSONObject(hypothesis).optString("partial"))
    }

    override fun onResult(hypothesis: String) {
        emitOnResult(JSONObject(hypothesis).optString("text"))
    }

    override fun onFinalResult(hypothesis: String) {
        emitOnFinalResult(JSONObject(hypothesis).optString("text"))
        cleanRecognizer()
    }

    override fun onError(exception: Exception) {
        emitOnError(exception.message ?: exception.toString())
        cleanRecognizer()
    }

    override fun onTimeout() {
        emitOnTimeout()
        cleanRecognizer()
    }

    private fun cleanRecognizer() {
        speechService?.shutdown()
        speechService = null
        recognizer?.close()
        recognizer = null
    }
}
