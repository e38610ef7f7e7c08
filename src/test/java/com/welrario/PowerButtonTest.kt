/*
 * Robolectric tests run PowerButtonModule and PowerButtonService together: the intents the module
 * starts are handed to the service by hand, screen on and off broadcasts play the button presses,
 * and a local HTTP server records each POST. Emergency state, last failure and emitted events are
 * read back through the module's promise calls and the harness's event list, with the main looper
 * idled to deliver broadcasts and posts.
 */
package com.welrario

import android.content.*
import android.os.*
import com.facebook.react.bridge.JavaOnlyMap
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class PowerButtonTest {
    /** Servidor de avisos: anota la cabecera Authorization y el cuerpo de cada POST. */
    private val avisos = LinkedBlockingQueue<Pair<String, JSONObject>>()
    // Read by the server's handler thread on each request; set it before presses to control the
    // answer.
    private var codigoRespuesta = 200
    // Port 0 takes a free port, which iniciarProteccion puts into the apiUrl.
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { intercambio ->
            val cuerpo = JSONObject(intercambio.requestBody.readBytes().decodeToString())
            avisos.add(intercambio.requestHeaders.getFirst("Authorization") to cuerpo)
            // Length -1 sends the status with no response body.
            intercambio.sendResponseHeaders(codigoRespuesta, -1)
            intercambio.close()
        }
        start()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val react = ReactDePrueba()
    private val modulo = react.modulo("PowerButton") as PowerButtonModule
    private var servicio: ServiceController<PowerButtonService>? = null

    @After
    fun cerrar() {
        servicio?.destroy()
        react.close()
        servidor.stop(0)
    }

    /** Hace de Android: entrega al servicio el intent del módulo. */
    private fun arrancarServicio(): Intent {
        // Pops the intent the module last started.
        val intent = shadowOf(app).nextStartedService
        // A later intent reuses the running service (start id 2), keeping its receiver and press
        // history; the first one creates it through the controller.
        servicio?.get()?.onStartCommand(intent, 0, 2)
            ?: run { servicio = Robolectric.buildService(PowerButtonService::class.java, intent).create().startCommand(0, 1) }
        return intent
    }

    private fun pulsar(veces: Int, antes: Duration = Duration.ZERO) {
        // Idling for a duration advances the main looper clock, and with it the SystemClock that
        // the service reads for each press.
        shadowOf(Looper.getMainLooper()).idleFor(antes)
        repeat(veces) { i ->
            app.sendBroadcast(Intent(if (i % 2 == 0) Intent.ACTION_SCREEN_OFF else Intent.ACTION_SCREEN_ON))
            // Idling delivers the broadcast to the receiver on the main looper.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun iniciarProteccion() {
        val config = JavaOnlyMap.of("apiUrl", "http://127.0.0.1:${servidor.address.port}/", "token", "t0k3n", "palabraClave", "socorro")
        assertEquals(true, resuelto { modulo.iniciarProteccion(config, it) })
        arrancarServicio()
    }

    // Waits up to 5 s because the POST leaves from a worker thread; no request fails the test.
    private fun aviso() = avisos.poll(5, TimeUnit.SECONDS)!!

    private fun estado() = resuelto { modulo.estadoEmergencia(it) } as JavaOnlyMap

    @Test
    fun tresPulsacionesEnTresSegundosLanzanLaEmergencia() {
        iniciarProteccion()
        // Two presses at t = 0, then two 4 s later: the first two fall out of the 3 s window,
        // leaving two presses, so no emergency yet.
        pulsar(2)
        pulsar(2, antes = Duration.ofSeconds(4))
        assertFalse(estado().getBoolean("activa"))

        // The third press within the window launches the emergency.
        pulsar(1)
        val (autorizacion, cuerpo) = aviso()
        assertEquals("Bearer t0k3n", autorizacion)
        assertEquals("boton", cuerpo.getString("origen"))
        assertEquals("socorro", cuerpo.getString("palabraClave"))
        val estado = estado()
        // The state must give back as a double the same desde that the POST carried.
        assertEquals(JavaOnlyMap.of("activa", true, "origen", "boton", "desde", cuerpo.getLong("desde").toDouble()), estado)
        // The emergency event follows the send through a main-looper post, so the wait keeps
        // idling the looper.
        esperar { react.eventos.isNotEmpty() }
        assertEquals("PowerButtonEmergency" to JavaOnlyMap.of("origen", "boton", "yaAvisado", true), react.eventos.single())

        // Con una emergencia en curso, más pulsaciones no lanzan otra.
        pulsar(3, antes = Duration.ofSeconds(4))
        assertEquals(estado, estado())
    }

    @Test
    fun cancelarEmergenciaLaTerminaYLoAvisa() {
        iniciarProteccion()
        pulsar(3)
        val alerta = aviso().second

        assertEquals(true, resuelto { modulo.cancelarEmergencia(it) })
        // Cancelling reaches the service as a start command with action CANCELAR.
        assertEquals("CANCELAR", arrancarServicio().action)
        val cancelacion = JSONObject().put("origen", "boton").put("desde", alerta.getLong("desde")).put("cancelada", true)
        assertEquals(cancelacion.toString(), aviso().second.toString())
        assertFalse(estado().getBoolean("activa"))
    }

    @Test
    fun stopServiceYDetenerProteccionParanElServicio() {
        modulo.startService()
        arrancarServicio()
        modulo.stopService()
        // The module stopped the service by its class name.
        assertEquals(PowerButtonService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        iniciarProteccion()
        assertEquals(true, resuelto { modulo.proteccionActiva(it) })
        assertEquals(true, resuelto { modulo.detenerProteccion(it) })
        assertEquals(false, resuelto { modulo.proteccionActiva(it) })
        assertEquals(PowerButtonService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun unEnvioFallidoQuedaEnUltimoFalloHastaLimpiarlo() {
        // The server answers 500 to every POST, so each send records a failure.
        codigoRespuesta = 500
        iniciarProteccion()
        pulsar(3)
        aviso()
        // The failure is stored on the worker thread after the request arrives, so the test polls
        // until it shows.
        esperar { (resuelto { modulo.ultimoFallo(it) } as JavaOnlyMap).getString("motivo") == "HTTP 500" }
        assertTrue((resuelto { modulo.ultimoFallo(it) } as JavaOnlyMap).getDouble("cuando") > 0)

        assertEquals(true, resuelto { modulo.limpiarUltimoFallo(it) })
        // After clearing, the defaults come back: empty reason and time 0.
        assertEquals(JavaOnlyMap.of("motivo", "", "cuando", 0.0), resuelto { modulo.ultimoFallo(it) })
    }

    @Test
    fun pantallasDelSistema() {
        // Robolectric's default manufacturer is not Xiaomi.
        assertEquals(false, resuelto { modulo.esXiaomi(it) })
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals(true, resuelto { modulo.esXiaomi(it) })

        assertEquals(true, resuelto { modulo.abrirInicioAutomatico(it) })
        // Sin pantalla de inicio automático instalada, cae a los ajustes de la app (false).
        shadowOf(app).checkActivities(true)
        assertEquals(false, resuelto { modulo.abrirInicioAutomatico(it) })

        assertEquals(false, resuelto { modulo.bateriaSinRestricciones(it) })
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, resuelto { modulo.bateriaSinRestricciones(it) })
    }
}
