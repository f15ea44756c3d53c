/*
 * Compiles a rolling file-name pattern the same way the parent FileNamePattern does, except that
 * %d dates are formatted in UTC with a US locale. The static CONVERTERS table is built once: it
 * copies the parent's converter map and replaces only the date key. parse() then hands that table
 * to the pattern compiler, so every other conversion word behaves exactly as in the parent.
 */
package ch.qos.logback.core.rolling.helper;

import ch.qos.logback.core.Context;
import ch.qos.logback.core.pattern.parser.Parser;
import ch.qos.logback.core.pattern.util.AlmostAsIsEscapeUtil;
import ch.qos.logback.core.spi.ScanException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The FileNamePattern of TBRPPolicy: the same pattern, with its dates (%d) in UTC like the rest of
 * TBRPPolicy's dates.
 */
public class UnifiedFileNamePattern extends FileNamePattern {
    /**
     * A copy of the parent's table, so changing the date entry here leaves the parent's own map as
     * it was.
     */
    private static final Map<String, String> CONVERTERS = new HashMap<>(CONVERTER_MAP);

    static {
        // Only the date converter's key is overridden, and the value is the class name that the
        // compiler instantiates for each %d.
        CONVERTERS.put(DateTokenConverter.CONVERTER_KEY, UtcDateTokenConverter.class.getName());
    }

    public UnifiedFileNamePattern(String pattern, Context context) {
        super(pattern, context);
    }

    @Override
    void parse() {
        try {
            // The pattern keeps the parent's escaping of right parentheses and its escape helper,
            // so both classes tokenize the same text identically.
            Parser<Object> parser = new Parser<>(escapeRightParantesis(pattern), new AlmostAsIsEscapeUtil());
            parser.setContext(context);
            // On a ScanException the converter chain is not assigned here, and the failure is only
            // reported through addError.
            headTokenConverter = parser.compile(parser.parse(), CONVERTERS);
        } catch (ScanException e) {
            addError("Failed to parse pattern \"" + pattern + "\".", e);
        }
    }

    public static class UtcDateTokenConverter<E> extends DateTokenConverter<E> {
        private SimpleDateFormat format;

        @Override
        public void start() {
            super.start();
            // The date pattern is known only after super.start() has run, so the formatter is
            // built here, and convert() relies on start() having been called first.
            format = new SimpleDateFormat(getDatePattern(), Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized String convert(Date date) {
            return format.format(date);
        }
    }
}
