/*
 * Static logging facade that forwards to android.util.Log by reflection. Each message is prefixed
 * with the class, method and line taken from one stack frame. Each wrapper picks a Log method name
 * and a tag, which is DEFAULT_TAG unless one is given, and checks ENABLED. The ex overloads check
 * EXCEPTION_ENABLED instead and skip null. Both flags are copied from the application's mode
 * constants when the class loads.
 */
package com.elnebex.android.client.logging;

import com.elnebex.android.client.MyApplicationAbstract;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract  class HLLog {
    public static final String DEFAULT_TAG = "JOTTA";
    // index of the original caller's frame in the stack trace
    static final int depth = 5;
    /**
     * Read once when the class loads, so later changes to the source constant are not seen.
     */
    private static final boolean ENABLED = MyApplicationAbstract.DEVELOPER_MODE;
    private static final boolean EXCEPTION_ENABLED = MyApplicationAbstract.EXCEPTION_LOG_MODE;
    public static void i(final String message) {
        if (ENABLED) {
            callLogger("i", DEFAULT_TAG, message);
        }
    }

    public static void i(final String message, String tag) {
        if (ENABLED) {
            callLogger("i", tag, message);
        }
    }

    public static void d(final String message) {
        if (ENABLED) {
            callLogger("d", DEFAULT_TAG, message);
        }
    }

    public static void d(final String message, String tag) {
        if (ENABLED) {
            callLogger("d", tag, message);
        }
    }

    /**
     * Logs through Log.w, not Log.e.
     */
    public static void e(final String message) {
        if (ENABLED) {
            callLogger("w", DEFAULT_TAG, message);
        }
    }

    /**
     * Logs through Log.v.
     */
    public static void ee(final String message) {
        if (ENABLED) {
            callLogger("v", DEFAULT_TAG, message);
        }
    }

    /**
     * Logs through Log.e with the default tag.
     */
    public static void eee(final String message) {
        if (ENABLED) {
            callLogger("e", DEFAULT_TAG, message);
        }
    }

    /**
     * Uses e.getMessage() as the text, so a null exception throws NullPointerException here,
     * outside callLogger's try.
     */
    public static void e(Exception e) {
        if (ENABLED) {
            callLogger("e", DEFAULT_TAG, e.getMessage(), e);
        }
    }

    public static void e(final String message, Throwable tr) {
        if (ENABLED) {
            callLogger("e", DEFAULT_TAG, message, tr);
        }
    }

    public static void e(final String message, Exception e) {
        if (ENABLED) {
            callLogger("e", DEFAULT_TAG, message, e);
        }
    }

    /**
     * Goes straight to the four-argument callLogger, which does not check ENABLED. Exceptions are
     * therefore logged whenever EXCEPTION_ENABLED is true, even with developer mode off.
     */
    public static void ex(final Exception e) {
        if (EXCEPTION_ENABLED && e!=null) {
            callLogger("e", DEFAULT_TAG, e.getMessage(), e);
        }
    }


    public static void ex(final Throwable e) {
        if (EXCEPTION_ENABLED && e!=null) {
            callLogger("e", DEFAULT_TAG, e.getMessage(), e);
        }
    }

    public static void e(final String message, String tag) {
        if (ENABLED) {
            callLogger("e", tag, message);
        }
    }

    public static void w(final String message) {
        if (ENABLED) {
            callLogger("w", DEFAULT_TAG, message);
        }
    }
    public static void w(final String message, String tag) {
        if (ENABLED) {
            callLogger("w", tag, message);
        }
    }

    public static void v(final String message) {
        if (ENABLED) {
            callLogger("v", DEFAULT_TAG, message);
        }
    }

    public static void v(final String message, String tag) {
        if (ENABLED) {
            callLogger("v", tag, message);
        }
    }

    /**
     * Passes a null Throwable, which picks the two-parameter Log method below.
     */
    public static void callLogger(String type, String tag, String message) {
        if (ENABLED) {
            callLogger(type, tag, message, null);
        }
    }

    public static void callLogger(String type, String tag, String message, Throwable tr) {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Loads Log by name at each call. Off Android, where the class is missing, this throws
            // ClassNotFoundException, which is only printed.
            Class<?> logClazz = Class.forName("android.util.Log");

            if(tr==null) {
                // getMethod needs the exact name and parameter types. For example, type "w"
                // resolves Log.w(String, String). A name that Log lacks throws
                // NoSuchMethodException.
                final Method debug = logClazz.getMethod(type, String.class, String.class);
                // The receiver is null because Log's methods are static.
                debug.invoke(null, tag, getTrace(stackTrace) + message);
            }
            else {
                final Method debug = logClazz.getMethod(type, String.class, String.class,Throwable.class);
                debug.invoke(null, tag, getTrace(stackTrace) + message,tr);
            }

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getTrace(StackTraceElement[] stackTrace) {
        // Gives text such as "[MainActivity][onCreate][500] ", read from the frame at index depth.
        return "[" + getClassName(stackTrace) + "][" + getMethodName(stackTrace) + "][" + getLineNumber(stackTrace) + "] ";
    }

    public static String getClassPackage(StackTraceElement[] stackTrace) {
        return stackTrace[depth].getClassName();
    }

    public static String getClassName(StackTraceElement[] stackTrace) {
        String fileName = stackTrace[depth].getClassName();
        String[] nameSplitByDot = fileName.split("\\.");
        // Keeps only the part after the last dot. "com.a.Foo" gives "Foo", and a nested
        // "com.a.Foo$Bar" stays "Foo$Bar".
        fileName = nameSplitByDot[nameSplitByDot.length-1];
        return fileName;
    }

    public static String getMethodName(StackTraceElement[] stackTrace) {
        return stackTrace[depth].getMethodName();
    }

    public static int getLineNumber(StackTraceElement[] stackTrace) {
        return stackTrace[depth].getLineNumber();
    }
}
