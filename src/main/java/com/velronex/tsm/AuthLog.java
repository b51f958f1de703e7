/*
 * Routes log messages to android.util.Log through reflection, always under the tag AMJNI with the
 * caller's tag folded into the text, and falls back to standard output when that class or method
 * cannot be reached.
 */
package com.velronex.tsm;

public class AuthLog{
    private static final String LOG_TAG = "AMJNI";

    public static void info( String TAG, String message) {
        Log("d", TAG, message);
    }

    public static void error( String TAG, String message) {
        Log("e", TAG, message);
    }

    public static void warning( String TAG, String message) {
        Log("w", TAG, message);
    }

    static void Log(String Level, String TAG, String message) {

        try {

            Class clz;
            clz = Class.forName("android.util.Log");
            java.lang.reflect.Method m = clz.getMethod(Level,
                new Class[] { String.class, String.class });
            // Example: info("TSM", "ready") calls Log.d("AMJNI", " <TSM> ready").
            m.invoke(null, new Object[] { LOG_TAG, " <" + TAG + "> " + message });
            
        } catch (Exception e){
            System.out.println("Load Class/Metheod exception" + e.getMessage());
        }
        
        return;
    }
}
