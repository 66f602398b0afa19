package com.weldemex.cloud.core.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Moves every cue of a WebVTT text later by an offset, for subtitles written for a video without
 * its head part.
 */
public class WebvttParser {
    // A cue timestamp: [hh:]mm:ss.ttt
    public static final Pattern TIMESTAMP = Pattern.compile("(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})");

    public String parse(InputStream inputStream, long offsetMs) {
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                result.append(line.contains("-->") ? shiftCueTimes(line, offsetMs) : line).append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException("can not read subtitle", e);
        }
        return result.toString();
    }

    /**
     * Shifts the start and the end of a timing line; the cue settings after them stay.
     */
    private String shiftCueTimes(String line, long offsetMs) {
        Matcher matcher = TIMESTAMP.matcher(line);
        StringBuffer shifted = new StringBuffer();
        while (matcher.find()) {
            long ms = (matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1))) * 3600000
                    + Long.parseLong(matcher.group(2)) * 60000 + Long.parseLong(matcher.group(3)) * 1000
                    + Long.parseLong(matcher.group(4)) + offsetMs;
            matcher.appendReplacement(shifted, String.format(Locale.US, "%02d:%02d:%02d.%03d",
                    ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000));
        }
        matcher.appendTail(shifted);
        return shifted.toString();
    }
}
