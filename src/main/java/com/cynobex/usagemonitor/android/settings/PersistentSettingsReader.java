package com.cynobex.usagemonitor.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The Class PersistentSettingsReader.
 * 
 * Example of usage to migrate settings between versions.
 * 
 * PersistentSettingsReader reader = new PersistentSettingsReader();
 * reader.load(context);
 * HashMap<String, String> oldSettings = reader.snapshot();
 */
public class PersistentSettingsReader {
   
   private HashMap<String, String> values;
   
   /**
    * Instantiates a new persistent settings.
    */
   public PersistentSettingsReader() {
      super();
      values = new HashMap<String, String>(20);
   }
   
   /**
    * Load.
    * 
    * @param ctx the ctx
    */
   public void load(Object ctx) {
      // ctx must be a Context, otherwise the cast throws ClassCastException.
      Context context = (Context) ctx;
      SharedPreferences sp = context.getSharedPreferences("PersistentSettings", Context.MODE_PRIVATE);
      // The second file is read only when the first is empty, and the two are never merged.
      if (sp.getAll().size() == 0) {
         sp = context.getSharedPreferences("PersistentSettings2", Context.MODE_PRIVATE);
      }
      Iterator<String> iter = sp.getAll().keySet().iterator();
      while (iter.hasNext()) {
         String key = iter.next();
         // Each value is read as a string, with null when there is none.
         String value = sp.getString(key, null);
         this.values.put(key, value);
      }
   }
   
   /**
    * Snapshot.
    * 
    * @return the map
    */
   public HashMap<String, String> snapshot() {
      // Returns a copy, so callers can change it without touching the reader.
      return new HashMap<String, String>(values);
   }
   

}
