package com.cynobex.usagemonitor.android.ui.surveys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

/**
 * Proxy activity that forwards to the surveys screen matching whether touchpoints are enabled, keeping the launch flags,
 * and then finishes itself.
 */
public class MySurveysProxyActivity extends ActionBarActivity {
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = this.getIntent();
    // Picks the touchpoints hub or the plain surveys list and copies the incoming launch flags
    // onto the forwarded intent. It finishes in every case, so it never stays on the back stack.
    if (intent != null) {
      Intent deferred = new Intent();
      TouchpointsManager touchpointsManager = TouchpointsManager.getInstance();
      if (touchpointsManager.isTouchpointsEnabled()) {
        deferred.setClass(this, MySurveysActivity.class);
      } else {
        deferred.setClass(this, SurveysActivity.class);
      }
      deferred.setFlags(intent.getFlags());
      startActivity(deferred);
    }
    
    finish();
  }
}
