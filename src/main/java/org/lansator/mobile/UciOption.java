package org.lansator.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UciOption {
    private static final Pattern HEADER =
            Pattern.compile("^option name (.+?) type (check|spin|combo|button|string)(?: (.*))?$");
    private static final Pattern SPIN =
            Pattern.compile("^default (-?\\d+) min (-?\\d+) max (-?\\d+)\\s*$");

    public final String name;
    public final String key;
    public final String type;
    public final String defaultValue;
    public final long min;
    public final long max;
    public final List<String> choices;

    private UciOption(
            String name,
            String type,
            String defaultValue,
            long min,
            long max,
            List<String> choices
    ) {
        this.name = name;
        this.key = name.toLowerCase(Locale.ROOT);
        this.type = type;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.choices = Collections.unmodifiableList(choices);
    }

    public static UciOption parse(String command) {
        Matcher header = HEADER.matcher(command);
        if (!header.matches()) {
            return null;
        }
        String name = header.group(1);
        String type = header.group(2);
        String rest = header.group(3) == null ? "" : header.group(3);
        String defaultValue = "";
        long min = 0;
        long max = 0;
        List<String> choices = new ArrayList<>();
        if (type.equals("spin")) {
            Matcher spin = SPIN.matcher(rest);
            if (!spin.matches()) {
                return null;
            }
            try {
                defaultValue = spin.group(1);
                min = Long.parseLong(spin.group(2));
                max = Long.parseLong(spin.group(3));
                if (min > max || Long.parseLong(defaultValue) < min
                        || Long.parseLong(defaultValue) > max) {
                    return null;
                }
            } catch (NumberFormatException error) {
                return null;
            }
        } else if (type.equals("check")) {
            if (!rest.matches("default (true|false)")) {
                return null;
            }
            defaultValue = rest.substring(8);
        } else if (type.equals("string")) {
            if (rest.equals("default") || rest.equals("default <empty>")) {
                defaultValue = "";
            } else if (rest.startsWith("default ")) {
                defaultValue = rest.substring(8);
            } else if (!rest.isEmpty()) {
                return null;
            }
        } else if (type.equals("combo")) {
            if (!rest.startsWith("default ")) {
                return null;
            }
            String[] tokens = rest.substring(8).split(" var ", -1);
            defaultValue = tokens[0];
            for (int index = 1; index < tokens.length; ++index) {
                if (!tokens[index].isEmpty()) {
                    choices.add(tokens[index]);
                }
            }
            if (!choices.contains(defaultValue) || choices.isEmpty()) {
                return null;
            }
        }
        return new UciOption(name, type, defaultValue, min, max, choices);
    }

    public boolean valid(String value) {
        if (value == null || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0
                || value.indexOf('\u0000') >= 0) {
            return false;
        }
        switch (type) {
            case "check":
                return value.equals("true") || value.equals("false");
            case "spin":
                try {
                    long number = Long.parseLong(value);
                    return number >= min && number <= max;
                } catch (NumberFormatException error) {
                    return false;
                }
            case "combo":
                return choices.contains(value);
            case "string":
                return true;
            default:
                return false;
        }
    }

    public String effective(String value) {
        return valid(value) ? value : defaultValue;
    }

    public boolean managed() {
        return key.equals("syzygypath") || key.equals("uci_chess960");
    }

    public static Map<String, String> legacy(EngineSettings settings) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String command : settings.commands()) {
            int separator = command.indexOf(" value ");
            String key = command.substring(15, separator).toLowerCase(Locale.ROOT);
            values.put(key, command.substring(separator + 7));
        }
        return values;
    }
}
