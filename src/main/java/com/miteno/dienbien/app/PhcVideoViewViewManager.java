/*
 * React Native view manager that creates a PhcVideoView for each JavaScript instance, forwards its
 * url prop to SetURL, and calls onDropView after the base cleanup when React removes the view.
 * JavaScript must use the name held in REACT_CLASS to render it.
 */
package com.miteno.dienbien.app;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.jalrolix.cameraplatform.phcplayer.ui.PhcVideoView;

public class PhcVideoViewViewManager extends SimpleViewManager<PhcVideoView> {
  public static final String REACT_CLASS = "MaterialCalendarView";
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected PhcVideoView createViewInstance(ThemedReactContext reactContext) {
    PhcVideoView result= new PhcVideoView(reactContext);
    Log.v("KKK3", "PhcVideoView New_View");
    return result;
  }

  /**
   * React calls this whenever the url prop changes, including with null when the prop is removed.
   */
  @ReactProp(name = "url")
  public void setUrl(PhcVideoView view, String url) {
    view.SetURL(url);
  }

  @Override
  public void onDropViewInstance(@NonNull PhcVideoView view) {
    super.onDropViewInstance(view);
    view.onDropView();
    Log.v("KKK3", "PhcVideoView End_View");
  }
}
