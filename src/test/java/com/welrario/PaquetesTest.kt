package com.welrario

import com.dorrerix.VoskModule
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaquetesTest {
    @Test
    fun losPaquetesDeLaAppDanVoskYPowerButton() {
        ReactDePrueba().use { react ->
            assertTrue(react.modulo("Vosk") is VoskModule)
            assertTrue(react.modulo("PowerButton") is PowerButtonModule)
        }
    }
}
