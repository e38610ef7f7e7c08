/*
 * Robolectric tests drive VoskModule through the test React harness, with the shadow microphone
 * scripted to return loud or silent buffers and the temporary folder given as model path, which
 * the shown Model accepts as it only checks for a folder. A mocked native callback takes the place
 * of the module's event emitter, so each emitted event is verified as an invoke with its name and
 * text.
 */
package com.dorrerix

import com.facebook.react.bridge.*
import com.facebook.soloader.nativeloader.*
import com.welrario.ReactDePrueba
import com.welrario.resuelto
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class VoskModuleTest {
    @get:Rule
    val carpeta = TemporaryFolder()

    private val react = ReactDePrueba()
    private val vosk = react.modulo("Vosk") as VoskModule
    private val eventos: CxxCallbackImpl

    init {
        // The events go through a native callback: its library counts as loaded.
        NativeLoader.initIfUninitialized(mock(NativeLoaderDelegate::class.java) { true })
        eventos = mock(CxxCallbackImpl::class.java)
        // Reflection writes the private emitter field of BaseJavaModule so every emit reaches the
        // mock.
        BaseJavaModule::class.java.getDeclaredField("mEventEmitterCallback").apply {
            isAccessible = true
            set(vosk, eventos)
        }
    }

    @After
    fun cerrar() {
        // unload stops any listening thread left by a test before the next one runs.
        vosk.unload()
        react.close()
    }

    /** The microphone gives one buffer per amplitude, then the last one again. */
    private fun microfono(vararg amplitudes: Int) {
        var leidos = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    // leidos counts reads, so with (3000, 0, 3000) reads give 3000, then 0, then
                    // 3000 for every later read.
                    val amplitud = amplitudes[minOf(leidos++, amplitudes.size - 1)]
                    audioData.fill(amplitud.toShort(), offsetInShorts, offsetInShorts + sizeInShorts)
                    // The pause paces the listening loop at about one buffer each 10 ms instead of
                    // spinning.
                    Thread.sleep(10)
                    return sizeInShorts
                }
            }
        }
    }

    private fun cargarModelo() = assertNull(resuelto { vosk.loadModel(carpeta.root.path, it) })

    @Test
    fun reconoceHastaStopOHastaElTimeout() {
        // Loud then silent then loud: partial result, then result, then on stop a final result of
        // "[unk]" because the last buffer was loud.
        microfono(3000, 0, 3000)
        cargarModelo()
        assertNull(resuelto { vosk.start(JavaOnlyMap.of("grammar", JavaOnlyArray.of("hola", "[unk]")), it) })

        // Waits for the first result so stop comes after the silent buffer.
        verify(eventos, timeout(5000)).invoke("onResult", "[unk]")
        vosk.stop()
        inOrder(eventos).apply {
            verify(eventos).invoke("onPartialResult", "[unk]")
            verify(eventos).invoke("onResult", "[unk]")
            verify(eventos).invoke("onFinalResult", "[unk]")
        }

        // Each end releases the recognizer, so listening can start again.
        microfono(0)
        // A buffer is 16000 / 5 = 3200 samples and 500 ms is 8000 samples, so remaining goes 4800,
        // 1600, -1600 and the fourth check reports the timeout.
        assertNull(resuelto { vosk.start(JavaOnlyMap.of("timeout", 500), it) })
        verify(eventos, timeout(5000)).invoke("onTimeout")
        // Succeeds only because onTimeout released the speech service; the silent run is stopped
        // by unload in cerrar.
        assertNull(resuelto { vosk.start(null, it) })
    }

    @Test
    fun startYLoadModelRechazanLoQueNoPueden() {
        val sinModelo = mock(Promise::class.java)
        vosk.start(null, sinModelo)
        verify(sinModelo).reject("NO_MODEL", "Model is not loaded")

        val noEsCarpeta = mock(Promise::class.java)
        val fichero = carpeta.newFile("modelo.zip").path
        // A file, not a folder, so loading fails on the worker thread.
        vosk.loadModel(fichero, noEsCarpeta)
        val error = ArgumentCaptor.forClass(Throwable::class.java)
        // capture() answers null, which Kotlin refuses for a Throwable parameter.
        verify(noEsCarpeta, timeout(5000)).reject(error.capture() ?: Throwable())
        assertEquals("Not a model folder: $fichero", error.value.message)

        microfono(0)
        cargarModelo()
        assertNull(resuelto { vosk.start(null, it) })
        val escuchando = mock(Promise::class.java)
        // The first session is still running, as the silent microphone gives no ending.
        vosk.start(null, escuchando)
        verify(escuchando).reject("ALREADY_LISTENING", "Recognition is already running")
    }
}
