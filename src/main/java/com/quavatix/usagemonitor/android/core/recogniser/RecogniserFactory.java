/*
 * Always returns a new MufinRecogniser; the body itself throws none of the declared checked
 * exceptions.
 */
package com.quavatix.usagemonitor.android.core.recogniser;

import com.quavatix.usagemonitor.android.core.recogniser.mufin.MufinRecogniser;

public class RecogniserFactory
{
    public static Recogniser createRecogniser() throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return new MufinRecogniser();
    }
}
