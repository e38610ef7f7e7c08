package com.welrario

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Puente JS <-> nativo hacia [PowerButtonService].
 */
class PowerButtonModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up under this name.
     */
    override fun getName() = "PowerButton"

    @ReactMethod
    fun startService() {
        // Registra el listener hacia la app y arranca el servicio.
        PowerButtonService.setEmergencyListener { origen -> emitEmergencyEvent(origen) }
        lanzar(Intent(reactContext, PowerButtonService::class.java))
    }

    @ReactMethod
    fun stopService() {
        // The listener is dropped before stopping, so later service events no longer reach this
        // context.
        PowerButtonService.setEmergencyListener(null)
        reactContext.stopService(Intent(reactContext, PowerButtonService::class.java))
    }

    /**
     * Arranca la protección con las credenciales (apiUrl + token) y la palabra clave;
     * se persisten y se pasan también al servicio en el intent.
     */
    @ReactMethod
    fun iniciarProteccion(config: ReadableMap, promise: Promise) {
        try {
            // A missing or null key becomes an empty string, so the service always gets three
            // strings.
            val apiUrl = if (config.hasKey("apiUrl")) config.getString("apiUrl") ?: "" else ""
            val token = if (config.hasKey("token")) config.getString("token") ?: "" else ""
            // Palabra clave elegida por el usuario.
            val palabra = if (config.hasKey("palabraClave")) config.getString("palabraClave") ?: "" else ""
            // Persiste la configuración para el servicio.
            PowerButtonService.guardarConfig(reactContext, mapOf("apiUrl" to apiUrl, "token" to token, "palabraClave" to palabra))
            // Enganche del listener hacia la app.
            PowerButtonService.setEmergencyListener { origen -> emitEmergencyEvent(origen) }
            val intent = Intent(reactContext, PowerButtonService::class.java)
            intent.putExtra("apiUrl", apiUrl)
            intent.putExtra("token", token)
            intent.putExtra("palabraClave", palabra)
            // A refused start throws and ends in the catch, which rejects with ERROR_PROTECCION.
            lanzar(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR_PROTECCION", e.message, e)
        }
    }

    /**
     * Parada explícita por el usuario: borra la config persistida, suelta el
     * listener y detiene el servicio.
     */
    @ReactMethod
    fun detenerProteccion(promise: Promise) {
        try {
            PowerButtonService.borrarConfig(reactContext)
            PowerButtonService.setEmergencyListener(null)
            reactContext.stopService(Intent(reactContext, PowerButtonService::class.java))
            promise.resolve(true)
        } catch (e: Exception) {
            // Unlike iniciarProteccion, a failure resolves false instead of rejecting.
            promise.resolve(false)
        }
    }

    /**
     * Cancela la emergencia en curso enviando la acción "CANCELAR" al servicio.
     */
    @ReactMethod
    fun cancelarEmergencia(promise: Promise) {
        try {
            val intent = Intent(reactContext, PowerButtonService::class.java)
            // The service tells this request apart by its action; starting it this way also
            // creates the service if it is not running.
            intent.action = "CANCELAR"
            lanzar(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * ¿Estaba encendida la protección? (flag persistido por el servicio).
     */
    @ReactMethod
    fun proteccionActiva(promise: Promise) {
        promise.resolve(PowerButtonService.estabaActiva(reactContext))
    }

    private fun lanzar(intent: Intent) {
        // From API 26 a background app must start it as a foreground service, which then has to
        // call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) reactContext.startForegroundService(intent)
        else reactContext.startService(intent)
    }

    /** Aviso de emergencia al JS. */
    private fun emitEmergencyEvent(origen: String) {
        try {
            val params = Arguments.createMap()
            params.putString("origen", origen)
            // Always true for events sent from here.
            params.putBoolean("yaAvisado", true)
            // emit throws when the JavaScript side is not ready; the error is swallowed so the
            // service callback never fails.
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("PowerButtonEmergency", params)
        } catch (_: Exception) {
        }
    }

    /** NativeEventEmitter exige estos aunque no hagamos nada. */
    @ReactMethod
    fun addListener(eventName: String) {}

    /**
     * No-op, like addListener.
     */
    @ReactMethod
    fun removeListeners(count: Int) {}

    /** ¿Hay una emergencia en curso? Devuelve activa, origen y desde. */
    @ReactMethod
    fun estadoEmergencia(promise: Promise) {
        try {
            val (activa, origen, desde) = PowerButtonService.emergenciaEnCurso(reactContext)
            val res = Arguments.createMap()
            res.putBoolean("activa", activa)
            res.putString("origen", origen)
            // The bridge has no long type, so the timestamp goes as a double; integers stay exact
            // up to 2^53.
            res.putDouble("desde", desde.toDouble())
            promise.resolve(res)
        } catch (e: Exception) {
            // On failure only activa is set; origen and desde are absent.
            val res = Arguments.createMap()
            res.putBoolean("activa", false)
            promise.resolve(res)
        }
    }

    /**
     * Último fallo anotado (motivo y cuándo), para mostrárselo al usuario.
     */
    @ReactMethod
    fun ultimoFallo(promise: Promise) {
        try {
            // Same preferences file and keys as limpiarUltimoFallo.
            val prefs = reactContext.getSharedPreferences("xspertia_proteccion", Context.MODE_PRIVATE)
            val res = Arguments.createMap()
            res.putString("motivo", prefs.getString("ultimoFallo", "") ?: "")
            // 0 and an empty motivo mean nothing has been recorded.
            res.putDouble("cuando", prefs.getLong("ultimoFalloEn", 0).toDouble())
            promise.resolve(res)
        } catch (e: Exception) {
            promise.resolve(Arguments.createMap())
        }
    }

    /** Limpia el último fallo anotado. */
    @ReactMethod
    fun limpiarUltimoFallo(promise: Promise) {
        try {
            reactContext.getSharedPreferences("xspertia_proteccion", Context.MODE_PRIVATE)
                .edit().remove("ultimoFallo").remove("ultimoFalloEn").apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    // ── Exención de optimización de batería (Doze) ──

    /** ¿Ya está exento de las restricciones de batería? */
    @ReactMethod
    fun bateriaSinRestricciones(promise: Promise) {
        try {
            val pm = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            promise.resolve(pm.isIgnoringBatteryOptimizations(reactContext.packageName))
        } catch (e: Exception) {
            // Any failure is reported as not exempt.
            promise.resolve(false)
        }
    }

    /**
     * Pide la exención con el diálogo oficial. Si no se puede, abre los ajustes
     * de la app.
     */
    @ReactMethod
    fun pedirBateriaSinRestricciones(promise: Promise) {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${reactContext.packageName}")
                // Needed because the activity is started from a non-activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(intent)
            // True means the dialog opened, not that the user granted the exemption.
            promise.resolve(true)
        } catch (e: Exception) {
            abrirAjustesDeLaApp()
            promise.resolve(false)
        }
    }

    // ── Inicio automático (Xiaomi y otras marcas) ──

    /** ¿Es un dispositivo Xiaomi / Redmi / POCO? */
    @ReactMethod
    fun esXiaomi(promise: Promise) {
        // Manufacturer and brand are both checked as lowercase substrings, so "poco" matches any
        // name containing it.
        val marca = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        promise.resolve(
            marca.contains("xiaomi") || marca.contains("redmi") || marca.contains("poco")
        )
    }

    /**
     * Abre la pantalla de "Inicio automático" probando rutas conocidas de varias
     * marcas y, si ninguna existe, cae a los ajustes normales de la app.
     */
    @ReactMethod
    fun abrirInicioAutomatico(promise: Promise) {
        // Tried in order; the first screen that opens wins.
        val rutas = listOf(
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.letv.android.letvsafe" to "com.letv.android.letvsafe.AutobootManageActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        )
        for ((paquete, clase) in rutas) {
            try {
                val intent = Intent().apply {
                    component = ComponentName(paquete, clase)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Throws when the component does not exist or cannot be opened, which moves on to
                // the next route.
                reactContext.startActivity(intent)
                promise.resolve(true)
                // Returning here keeps the promise from being resolved twice.
                return
            } catch (e: Exception) {
                // probamos la siguiente ruta
            }
        }
        // Ninguna ruta existe en este dispositivo: ajustes normales de la app.
        abrirAjustesDeLaApp()
        // False means the fallback was used, even if the settings screen also failed to open.
        promise.resolve(false)
    }

    /** Abre la pantalla de ajustes de la app. */
    @ReactMethod
    fun abrirAjustesApp(promise: Promise) {
        abrirAjustesDeLaApp()
        // Always true, because the helper swallows its own errors.
        promise.resolve(true)
    }

    private fun abrirAjustesDeLaApp() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${reactContext.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(intent)
        } catch (_: Exception) {
        }
    }
}
