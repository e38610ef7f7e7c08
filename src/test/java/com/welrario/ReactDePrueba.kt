package com.welrario

import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.PackageList
import com.facebook.react.bridge.*
import org.junit.Assert.fail
import org.mockito.ArgumentCaptor
import org.mockito.Mockito
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Hace la parte de React Native: emisor JS que anota, mapas de Java y los módulos de la app. */
class ReactDePrueba : AutoCloseable {
    val eventos = mutableListOf<Pair<String, Any?>>()

    private val argumentos = Mockito.mockStatic(Arguments::class.java).apply {
        `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    }

    val contexto = object : BridgeReactContext(RuntimeEnvironment.getApplication()) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            object : com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter {
                override fun emit(eventName: String, data: Any?) {
                    eventos.add(eventName to data)
                }
            } as T
    }

    private val paquetes = PackageList(RuntimeEnvironment.getApplication()).packages.apply {
        add(PowerButtonPackage())
    }

    fun modulo(nombre: String): NativeModule? = paquetes.firstNotNullOfOrNull { paquete ->
        if (paquete is BaseReactPackage) paquete.getModule(nombre, contexto)
        else paquete.createNativeModules(contexto).find { it.name == nombre }
    }

    override fun close() = argumentos.close()
}

/** Llama como lo haría JavaScript y devuelve lo que resuelve la promesa. */
fun resuelto(llamada: (Promise) -> Unit): Any? {
    val promesa = Mockito.mock(Promise::class.java)
    llamada(promesa)
    val valor = ArgumentCaptor.forClass(Any::class.java)
    Mockito.verify(promesa, Mockito.timeout(5000)).resolve(valor.capture())
    return valor.value
}

/** Deja correr el hilo principal hasta que se cumpla la condición (5 s como mucho). */
fun esperar(condicion: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        Thread.sleep(10)
    }
    fail("la condición no se cumplió a tiempo")
}
