/*
 * Reads public static fields through reflection, logging the error and returning null on any
 * failure.
 */
package com.cynovel.utilslib;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ReflectionHandler
{
    protected static Object getStaticFieldValue(Class cls, String name)
    {
        try
        {
            // getField finds only public fields, inherited ones included, and throws rather than
            // returning null when the name is absent; the throw is caught below.
            Field field = cls.getField(name);
            if (field == null)
                return null;
            else
                return field.get(null);
        } catch (Exception e)
        {
            Logger.log(e);
            return null;
        }
    }

    static String dumpStaticFields(Class cls)
    {
        try
        {
            StringBuilder buf = new StringBuilder();
            buf.append(cls.getName()).append(":\n");
            Object val;
            int code;
            for (Field f : cls.getFields())
            {
                code = f.getModifiers();
                if (Modifier.isStatic(code) && Modifier.isPublic(code))
                {
                    // Static fields take a null receiver; each line reads "NAME=value", and null
                    // values are written as "<null>".
                    val = f.get(null);
                    buf.append(f.getName()).append("=").append(val != null ? val.toString() : "<null>").append("\n");
                }
            }
            return buf.toString();
        } catch (Exception e)
        {
            Logger.log(e);
            return null;
        }
    }
}
