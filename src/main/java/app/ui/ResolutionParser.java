package app.ui;

import java.util.regex.Pattern;

public abstract class ResolutionParser {
    public static final int DEFAULT;

    static {
        DEFAULT = 0;
        /** Matches attribute lines with quoted or unquoted values. */
        Pattern.compile("(?:^|,)\\s*([A-Z0-9-]+)=(?:\"([^\"]*)\"|([^,]*))");
    }

    /** Hauteur en pixels d'un libellé de résolution ("720p", "HD", "4K"…), 0 si inconnu. */
    public static int parseResolution(String s) {
        if (s == null) return 0;
        // This accepts 2 to 5 digits with no leading zero, followed by "p": "720p" gives 720. "7p"
        // and "0720p" fall through to the named labels and return 0, and matching is
        // case-sensitive.
        if (s.matches("[1-9][0-9]{1,4}p")) return Integer.parseInt(s.substring(0, s.length() - 1));
        switch (s) {
            case "SD": return 480;
            case "HD": return 720;
            case "FHD": return 1080;
            case "2K": return 1440;
            case "4K": case "UHD": return 2160;
            case "8K": return 4320;
            default: return 0;
        }
    }
}
