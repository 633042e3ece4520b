package com.cynovel.utilslib;

import android.content.Context;
import android.text.TextUtils;

/**
 * Static convenience methods that help a method or constructor check whether it was invoked
 * correctly (whether its <i>preconditions</i> have been met). These methods generally accept a
 * {@code boolean} expression which is expected to be {@code true} (or in the case of {@code
 * checkNotNull}, an object reference which is expected to be non-null). When {@code false} (or
 * {@code null}) is passed instead, the {@code Preconditions} method throws an exception, which
 * helps the method calling it detect when it was called with bad arguments.
 */
public final class Preconditions {

    private Preconditions() {}


    /**
     * Ensures that a string parameter to the calling method is not empty.
     *
     * @param string the string to check
     * @throws IllegalArgumentException if {@code string} is null or empty
     */
    public static void checkArgument(String string) {
        checkArgument(!TextUtils.isEmpty(string));
    }

    /**
     * Ensures that a context parameter to the calling method is not null.
     *
     * @param context the context to check
     * @throws IllegalArgumentException if {@code context} is null
     */
    public static void checkArgument(Context context) {
        checkArgument(context != null);
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expression a boolean expression
     * @throws IllegalArgumentException if {@code expression} is false
     */

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessage the exception message to use if the check fails; will be converted to a
     *     string using {@link String#valueOf(Object)}
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(boolean expression,
                                     Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessageTemplate a template for the exception message should the check fail. The
     *     message is formed by replacing the {@code %s} placeholder in the template with
     *     {@code errorMessageArgs}.
     * @param errorMessageArgs the arguments to be substituted into the message template. The
     *     arguments
     *     are converted to strings using {@link String#valueOf(Object)}.
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(boolean expression,
                                     String errorMessageTemplate,
                                     Object... errorMessageArgs) {
        if (!expression) {
            throw new IllegalArgumentException(format(errorMessageTemplate, errorMessageArgs));
        }
    }

    /**
     * Ensures that a string describing the state of the calling instance is not empty.
     *
     * @param string the string to check
     * @throws IllegalStateException if {@code string} is null or empty
     */
    public static void checkState(String string) {
        checkState(!TextUtils.isEmpty(string));
    }

    /**
     * Ensures that a context held by the calling instance is not null.
     *
     * @param context the context to check
     * @throws IllegalStateException if {@code context} is null
     */
    public static void checkState(Context context) {
        checkState(context != null);
    }

    /**
     * Ensures the truth of an expression involving the state of the calling instance, but not
     * involving
     * any parameters to the calling method.
     *
     * @param expression a boolean expression
     * @throws IllegalStateException if {@code expression} is false
     */
    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    /**
     * Ensures the truth of an expression involving the state of the calling instance, but not
     * involving
     * any parameters to the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessage the exception message to use if the check fails; will be converted to a
     *     string using {@link String#valueOf(Object)}
     * @throws IllegalStateException if {@code expression} is false
     */
    public static void checkState(boolean expression,
                                  Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Ensures the truth of an expression involving the state of the calling instance, but not
     * involving
     * any parameters to the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessageTemplate a template for the exception message should the check fail. The
     *     message is formed by replacing the {@code %s} placeholder in the template with
     *     {@code errorMessageArgs}.
     * @param errorMessageArgs the arguments to be substituted into the message template. The
     *     arguments
     *     are converted to strings using {@link String#valueOf(Object)}.
     * @throws IllegalStateException if {@code expression} is false
     */
    public static void checkState(boolean expression,
                                  String errorMessageTemplate,
                                  Object... errorMessageArgs) {
        if (!expression) {
            throw new IllegalStateException(format(errorMessageTemplate, errorMessageArgs));
        }
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @param errorMessage the exception message to use if the check fails; will be converted to a
     *     string using {@link String#valueOf(Object)}
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference,
                                     Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @param errorMessageTemplate a template for the exception message should the check fail. The
     *     message is formed by replacing the {@code %s} placeholder in the template with
     *     {@code errorMessageArgs}.
     * @param errorMessageArgs the arguments to be substituted into the message template. The
     *     arguments
     *     are converted to strings using {@link String#valueOf(Object)}.
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference,
                                     String errorMessageTemplate,
                                     Object... errorMessageArgs) {
        if (reference == null) {
            throw new NullPointerException(format(errorMessageTemplate, errorMessageArgs));
        }
        return reference;
    }
    /**
     * Substitutes each {@code %s} in {@code errorMessageTemplate} with an argument. These are
     * matched by
     * position - the first {@code %s} gets {@code errorMessageArgs[0]}, etc. Unmatched arguments will
     * be
     * appended at the end of the formatted message in square braces.
     *
     * @param errorMessageTemplate a template for the exception message
     * @param errorMessageArgs the arguments to be substituted into the message template. Arguments
     *     are converted to strings using {@link String#valueOf(Object)}
     */
    private static String format(String errorMessageTemplate,
                                 Object... errorMessageArgs) {
        // A null template becomes the text "null", so formatting never fails on it.
        String template = String.valueOf(errorMessageTemplate);
        int argCount = (errorMessageArgs == null) ? 0 : errorMessageArgs.length;
        // Reserves room for about 16 characters per argument to limit buffer growth.
        StringBuilder builder = new StringBuilder(template.length() + 16 * argCount);

        int humanReadables = 0;
        int templatePosition = 0;
        // Each "%s" takes the next argument in order; stops at the last argument or when no
        // placeholder is left.
        while (humanReadables < argCount) {
            int placeholderStart = template.indexOf("%s", templatePosition);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template.substring(templatePosition, placeholderStart));
            builder.append(errorMessageArgs[humanReadables++]);
            // Resumes after the two-character placeholder so text is never copied twice.
            templatePosition = placeholderStart + 2;
        }
        // Placeholders beyond the argument count stay as literal "%s".
        builder.append(template.substring(templatePosition));

        // Extra arguments are appended in brackets, e.g. "a %s" with 1, 2, 3 gives "a 1 [2, 3]".
        if (humanReadables < argCount) {
            builder.append(" [");
            builder.append(errorMessageArgs[humanReadables]);
            for (int i = humanReadables + 1; i < errorMessageArgs.length; i++) {
                builder.append(", ");
                builder.append(errorMessageArgs[i]);
            }
            builder.append(']');
        }

        return builder.toString();
    }
}
