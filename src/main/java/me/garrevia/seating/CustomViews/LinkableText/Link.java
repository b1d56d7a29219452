package me.garrevia.seating.CustomViews.LinkableText;

import java.util.regex.Pattern;

/**
 * A rule for LinkableTextView: every match of the pattern becomes a link that hands the matched
 * text to the click listener. The setters return this so a rule can be built in one expression.
 */
public class Link {

    public interface OnClickListener {
        void onClick(String text);
    }

    final Pattern pattern;
    boolean underlined = true;
    OnClickListener clickListener;

    public Link(Pattern pattern) {
        this.pattern = pattern;
    }

    public Link setUnderlined(boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    public Link setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }
}
