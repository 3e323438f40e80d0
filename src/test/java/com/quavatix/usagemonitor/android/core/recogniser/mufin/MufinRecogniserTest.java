package com.quavatix.usagemonitor.android.core.recogniser.mufin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynobex.usagemonitor.android.ErrorLog;
import com.quavatix.usagemonitor.android.core.recogniser.RecognitionRequest;
import com.quavatix.usagemonitor.android.core.recogniser.RecognitionResult;
import com.quavatix.usagemonitor.android.core.recogniser.Recogniser;
import com.quavatix.usagemonitor.android.core.recogniser.RecogniserFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Instrumenting the recogniser's package turns its System.loadLibrary calls into no-ops. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quavatix.usagemonitor.android.core.recogniser.mufin")
public class MufinRecogniserTest {

    /** The licence expired on 2014-09-21: it is refused, and so is every recognition. */
    @Test
    public void expiredLicenceRefusesRecognition() throws Exception {
        final List<String> calls = new ArrayList<String>();
        ErrorLog.getInstance().drainErrors();
        Recogniser recogniser = RecogniserFactory.createRecogniser();

        recogniser.initialise(RuntimeEnvironment.getApplication(), new Recogniser.RecogniserListener() {
            public void onStarted() { calls.add("started"); }
            public void onResults(ArrayList<RecognitionResult> results) { calls.add("results"); }
            public void onError(Recogniser.RecogniserError error) { calls.add("error"); }
        });
        JSONObject logged = ErrorLog.getInstance().drainErrors().getJSONObject(0);
        recogniser.recognise(new RecognitionRequest(new short[16000], 2000, 8000));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        recogniser.cancel();

        assertEquals("MufinRecogniser Licence Exception", logged.getString("message"));
        assertEquals("com.mufin.ears.common.LicenseException: Licence of product 1 expired on 2014-09-21",
                logged.getJSONArray("stacktrace").getString(0));
        assertTrue(calls.isEmpty());
    }
}
