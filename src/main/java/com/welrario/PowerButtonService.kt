/*
 * A foreground service that counts screen on and off broadcasts as button presses and, when enough
 * fall in the window, records an emergency in shared preferences, POSTs it as JSON with a bearer
 * token on a worker thread, then calls the registered listener on the main thread. Every start
 * command first reloads apiUrl, token and keyword, then either cancels the emergency in progress
 * (action CANCELAR) or turns protection on. The companion keeps the preferences file and the
 * helpers that read and write config, the was-active flag, the current emergency and the last
 * failure.
 */
package com.welrario

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Vigila el botón de encendido mientras la protección está activa: tres pulsaciones en tres
 * segundos lanzan una emergencia, que se anota, se avisa a apiUrl y se comunica a la app.
 */
class PowerButtonService : Service() {

    private var apiUrl = ""
    private var token = ""
    private var palabraClave = ""
    private var receptor: BroadcastReceiver? = null
    private val pulsaciones = ArrayDeque<Long>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService lo exige enseguida.
        ponerEnPrimerPlano()
        cargarConfig(intent)
        // A null intent, as after a START_STICKY restart, takes the proteger branch, so protection
        // resumes.
        if (intent?.action == "CANCELAR") cancelarEmergencia() else proteger()
        return START_STICKY
    }

    override fun onDestroy() {
        // Unregisters only when proteger registered a receiver.
        receptor?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    private fun ponerEnPrimerPlano() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canal = NotificationChannel("proteccion", "Protección", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(canal)
        }
        startForeground(1, NotificationCompat.Builder(this, "proteccion")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Protección activa")
            .build())
    }

    /** Config del intent o, si el sistema lo reinicia sin intent, la persistida. */
    private fun cargarConfig(intent: Intent?) {
        // Per key, the intent extra wins over the stored value; a key missing from both gives "".
        val config = { clave: String -> intent?.getStringExtra(clave) ?: preferencias(this).getString(clave, "")!! }
        apiUrl = config("apiUrl")
        token = config("token")
        palabraClave = config("palabraClave")
    }

    private fun proteger() {
        preferencias(this).edit().putBoolean(ACTIVA, true).apply()
        // The receiver is registered once per service instance; later start commands only refresh
        // the config and the flag.
        if (receptor != null) return
        receptor = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = pulsacion()
        }
        registerReceiver(receptor, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        })
    }

    /** Cada apagado o encendido de pantalla es una pulsación del botón. */
    private fun pulsacion() {
        val ahora = SystemClock.elapsedRealtime()
        pulsaciones.addLast(ahora)
        // Drops presses older than the window, e.g. presses at 0, 1000 and 3500 ms: at 3500 the 0
        // press goes (3500 > 3000), two remain, so no emergency; a press exactly 3000 ms after the
        // first still counts.
        while (ahora - pulsaciones.first() > VENTANA_MS) pulsaciones.removeFirst()
        if (pulsaciones.size < PULSACIONES) return
        // Clearing makes one burst fire at most once; the next emergency needs three fresh
        // presses.
        pulsaciones.clear()
        // While a stored emergency is in progress, a full burst is consumed without launching
        // another.
        if (!emergenciaEnCurso(this).first) lanzarEmergencia("boton")
    }

    private fun lanzarEmergencia(origen: String) {
        // Wall-clock time, unlike the elapsedRealtime of presses, because it is stored and sent to
        // the server.
        val desde = System.currentTimeMillis()
        preferencias(this).edit()
            .putBoolean("emergenciaActiva", true)
            .putString("emergenciaOrigen", origen)
            .putLong("emergenciaDesde", desde)
            .apply()
        val cuerpo = JSONObject().put("origen", origen).put("palabraClave", palabraClave).put("desde", desde)
        // La red no puede ir en el hilo principal; el aviso a la app vuelve a él.
        Thread {
            enviar(cuerpo)
            // The listener runs after the send attempt whether it succeeded or not, and is skipped
            // when none is set.
            Handler(Looper.getMainLooper()).post { emergencyListener?.invoke(origen) }
        }.start()
    }

    private fun cancelarEmergencia() {
        // Reads the stored emergency, so cancelling works in a service instance other than the one
        // that launched it.
        val (activa, origen, desde) = emergenciaEnCurso(this)
        if (!activa) return
        preferencias(this).edit()
            .remove("emergenciaActiva").remove("emergenciaOrigen").remove("emergenciaDesde")
            .apply()
        val cuerpo = JSONObject().put("origen", origen).put("desde", desde).put("cancelada", true)
        // The cancellation body carries origin and start time but no keyword.
        Thread { enviar(cuerpo) }.start()
    }

    /** POST del aviso a apiUrl; un envío fallido queda anotado como último fallo. */
    private fun enviar(cuerpo: JSONObject) {
        try {
            val conexion = URL(apiUrl).openConnection() as HttpURLConnection
            conexion.requestMethod = "POST"
            conexion.doOutput = true
            conexion.setRequestProperty("Content-Type", "application/json")
            conexion.setRequestProperty("Authorization", "Bearer $token")
            conexion.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            // responseCode waits for the server's answer; e.g. a 500 is recorded as "HTTP 500".
            val codigo = conexion.responseCode
            conexion.disconnect()
            if (codigo !in 200..299) anotarFallo("HTTP $codigo")
        } catch (e: Exception) {
            // Connection errors and a malformed apiUrl end here instead of in the worker thread.
            anotarFallo(e.message ?: e.toString())
        }
    }

    private fun anotarFallo(motivo: String) {
        preferencias(this).edit()
            .putString("ultimoFallo", motivo)
            .putLong("ultimoFalloEn", System.currentTimeMillis())
            .apply()
    }

    companion object {
        private const val PULSACIONES = 3
        private const val VENTANA_MS = 3000L
        private const val ACTIVA = "estabaActiva"

        /**
         * Written by callers of setEmergencyListener and read inside the main-thread post.
         */
        @Volatile
        private var emergencyListener: ((String) -> Unit)? = null

        fun setEmergencyListener(listener: ((String) -> Unit)?) {
            emergencyListener = listener
        }

        /** El mismo fichero en el que PowerButtonModule lee el último fallo. */
        private fun preferencias(context: Context) =
            context.getSharedPreferences("xspertia_proteccion", Context.MODE_PRIVATE)

        /**
         * Only the given keys are overwritten; other stored entries stay.
         */
        fun guardarConfig(context: Context, config: Map<String, String>) {
            val editor = preferencias(context).edit()
            config.forEach { (clave, valor) -> editor.putString(clave, valor) }
            editor.apply()
        }

        /**
         * Emergency and last-failure entries are kept.
         */
        fun borrarConfig(context: Context) {
            preferencias(context).edit()
                .remove("apiUrl").remove("token").remove("palabraClave").remove(ACTIVA)
                .apply()
        }

        fun estabaActiva(context: Context) = preferencias(context).getBoolean(ACTIVA, false)

        /**
         * With nothing recorded this gives false, "" and 0.
         */
        fun emergenciaEnCurso(context: Context): Triple<Boolean, String, Long> {
            val prefs = preferencias(context)
            return Triple(
                prefs.getBoolean("emergenciaActiva", false),
                prefs.getString("emergenciaOrigen", "") ?: "",
                prefs.getLong("emergenciaDesde", 0),
            )
        }
    }
}
