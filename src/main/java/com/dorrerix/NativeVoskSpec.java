/*
 * Defines the abstract React Native module exposed as "Vosk": subclasses implement model loading,
 * recognition start and stop, and listener bookkeeping, and report to JavaScript through final
 * emit helpers that pass an event name and optional string to the inherited event emitter
 * callback.
 */
package com.dorrerix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeVoskSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "Vosk";

  public NativeVoskSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Final, so subclasses cannot rename the events JavaScript subscribes to.
   */
  protected final void emitOnResult(String result) {
    this.mEventEmitterCallback.invoke("onResult", result);
  }

  protected final void emitOnPartialResult(String partialResult) {
    this.mEventEmitterCallback.invoke("onPartialResult", partialResult);
  }

  protected final void emitOnFinalResult(String finalResult) {
    this.mEventEmitterCallback.invoke("onFinalResult", finalResult);
  }

  protected final void emitOnError(String error) {
    this.mEventEmitterCallback.invoke("onError", error);
  }

  /**
   * The only event sent without a payload.
   */
  protected final void emitOnTimeout() {
    this.mEventEmitterCallback.invoke("onTimeout");
  }

  @ReactMethod
  public abstract void loadModel(String modelPath, Promise promise);
  @ReactMethod
  public abstract void unload();
  /**
   * options may be null, so implementations must cope with a missing map.
   */
  @ReactMethod
  public abstract void start(@Nullable ReadableMap options, Promise promise);
  @ReactMethod
  public abstract void stop();
  @ReactMethod
  public abstract void addListener(String eventName);
  /**
   * JavaScript numbers cross the bridge as doubles, hence the type.
   */
  @ReactMethod
  public abstract void removeListeners(double count);
}
