/*
 * Shows HTML text with clickable links, limited to four lines at first. Each tap switches between
 * that limit and no limit, and the expanded flag records which state is showing.
 */
package com.tapcrowd.app.views;

import android.content.Context;
import androidx.core.text.HtmlCompat;
import android.text.method.LinkMovementMethod;

import androidx.appcompat.widget.AppCompatTextView;

import com.tapcrowd.app.utils.ViewUtils;

import resources.ResourceStrings;

/**
 * An HTML description shown in a few lines; a tap shows all of it, another tap folds it again.
 */
public class ExpandableHtmlDescriptionView extends AppCompatTextView {

    private static final int COLLAPSED_LINES = 4;
    private boolean expanded;

    public ExpandableHtmlDescriptionView(Context context, String html) {
        super(context);
        // A null html becomes empty text instead of being passed to fromHtml.
        setText(HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_COMPACT));
        // Without this, links in the HTML would show but not respond to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
        setTextColor(ResourceStrings.getColor("textcolor"));
        int padding = ViewUtils.dpToPx(12);
        setPadding(padding, padding, padding, padding);
        setMaxLines(COLLAPSED_LINES);
        setOnClickListener(view -> {
            expanded = !expanded;
            // Integer.MAX_VALUE lifts the line limit, so the whole text shows.
            setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
        });
    }
}
