package app.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The src links of the img tags in an HTML text. */
public class ImageLinkExtractor {
    private static final Pattern IMG_SRC =
            Pattern.compile("<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public static ArrayList<String> extractLinks(String html) {
        ArrayList<String> links = new ArrayList<>();
        if (html == null) {
            return links;
        }
        Matcher matcher = IMG_SRC.matcher(html);
        while (matcher.find()) {
            links.add(matcher.group(1));
        }
        return links;
    }
}
