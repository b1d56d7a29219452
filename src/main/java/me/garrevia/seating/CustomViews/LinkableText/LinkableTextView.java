package me.garrevia.seating.CustomViews.LinkableText;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * TextView whose text is set, given link rules and then built: build() turns every match of each
 * rule into a link in the text colour. Touches on a link call its rule back with the matched text;
 * other touches are not consumed, so a list row holding this view still gets its own click.
 */
public class LinkableTextView extends TextView {

    private String text = "";
    private final List<Link> links = new ArrayList<>();

    public LinkableTextView(Context context) {
        super(context);
    }

    /**
     * Shows the text plain at once. The links appear on build().
     */
    public LinkableTextView setText(String text) {
        this.text = text;
        super.setText(text);
        return this;
    }

    public LinkableTextView addLinks(List<Link> links) {
        this.links.addAll(links);
        return this;
    }

    public void build() {
        SpannableString spannable = new SpannableString(text);
        for (final Link link : links) {
            Matcher matcher = link.pattern.matcher(text);
            while (matcher.find()) {
                final String matched = matcher.group();
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (link.clickListener != null) {
                            link.clickListener.onClick(matched);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(link.underlined);
                    }
                }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(spannable);
    }

    /**
     * A touch whose character offset lies in a link is consumed, and the link fires when the
     * finger lifts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getText() instanceof Spanned) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            ClickableSpan[] spans = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
            if (spans.length > 0) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    spans[0].onClick(this);
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
