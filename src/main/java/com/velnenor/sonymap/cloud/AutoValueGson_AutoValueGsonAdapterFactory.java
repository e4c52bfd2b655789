/*
 * Picks a JSON adapter by the requested raw type for each value type it knows. For any other type
 * it returns null, so Gson moves on to its remaining factories.
 */
package com.velnenor.sonymap.cloud;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.velnenor.sonymap.floorplan.SavedCamera;
import com.velnenor.sonymap.renderer.Camera;

public final class AutoValueGson_AutoValueGsonAdapterFactory extends AutoValueGsonAdapterFactory {
  @SuppressWarnings("unchecked")
  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    // isAssignableFrom also matches subclasses, so a request for a concrete class such as
    // AutoValue_AuthResponse gets its abstract parent's adapter. The checks run in order and the
    // first match wins.
    Class<? super T> rawType = type.getRawType();
    if (Camera.State.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) Camera.State.typeAdapter(gson);
    }
    if (TokenResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) TokenResponse.typeAdapter(gson);
    }
    if (AuthResponse.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) AuthResponse.typeAdapter(gson);
    }
    if (DomainUser.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) DomainUser.typeAdapter(gson);
    }
    if (TokenRequest.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) TokenRequest.typeAdapter(gson);
    }
    if (SavedCamera.SavedState.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) SavedCamera.SavedState.typeAdapter(gson);
    }
    return null;
  }
}
