/*
 * Draws one listing entry by hand on a Canvas. The entry has a header with the channel name, a
 * time range and, when selected, a remember icon; a wrapped title; a line of genre, country and
 * year with a rating icon; and a bottom "after" line that can be tapped. update() copies a
 * broadcast's values into the aPin* fields, clears only the aTmp* layout caches those values feed,
 * and invalidates when anything changed. onDraw() rebuilds any cleared cache from the current
 * width before painting, so caches dropped by size, selection, over-width or after-item changes
 * are recomputed on the next frame. Touch handling accepts a press only inside the drawn after
 * line and passes the after id to the listener through performClick().
 */
package de.evlator.klack.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.ContextCompat;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.ui.util.TextStruct;
import de.evlator.widget.util.TypefaceUtil;

import java.util.Calendar;
import java.util.Locale;

import evlator.klack.phone.R;

public class ListingBroadcastInfoView extends View {
    /**
     * aPaintGeneral is restyled (typeface, color, shader) before each piece of small text in
     * onDraw, so each draw step must set what it needs rather than rely on the previous step's
     * settings.
     */
    private final TextPaint aPaintGeneral, aPaintTitle;
    private final Typeface aTypefaceNormal, aTypefaceBold;

    /**
     * Pixel offsets from the top, except aBaselineAfter, which is negative and added to the view
     * height; at density 2 the header baseline is 34 px and the after line sits about 16.67 px
     * above the bottom.
     */
    private final float aBaselineHeader, aBaselineTitle, aBaselineExtra, aBaselineExtraDistance, aBaselineAfter;
    private final int aPadLeft, aPadRight, aPadExtraRating;
    private final float aFadeStrength;

    /**
     * Not final because update() swaps it depending on whether the channel is a streaming one.
     */
    private Drawable aDrawableRemember;
    private final Drawable aDrawableRating;
    private int aColorShaderStreamPlaceholder;

    /**
     * Inputs set only by update(); onDraw reads these plus the caches below. aPinTime and
     * aPinTimeEnd hold seconds, with -1 meaning no time, and aPinAfterId uses Long.MIN_VALUE for
     * no id.
     */
    private String aPinChannel, aPinChannelLabel, aPinTitle, aPinExtraGenre, aPinExtraCountry, aPinExtraYear, aPinAfter, aPinStreamPlaceHolderText;
    private int aPinExtraRating, aPinTime = -1, aPinTimeEnd = -1;
    private long aPinAfterId = Long.MIN_VALUE;
    private boolean aAfterEnabled = true;
    private boolean aIsStream = false;
    private boolean aIsStreamPlaceHolderOrNotInFlatrate = false;

    /**
     * aOverWidth is subtracted from the width available to the title, the extras line and the
     * placeholder text, but not from the header or the after line.
     */
    private int aOverWidth, aRememberIconOffset = 0;

    /**
     * Layout caches filled lazily in onDraw; a width of -1 or a null string marks an entry to
     * rebuild, and the two shader colors record which paint color each cached fade gradient was
     * built for.
     */
    private String aTmpTime, aTmpAfter, aTmpExtra;
    private int aTmpExtraRating;
    private Shader aTmpAfterShader, aTmpChannelShader;
    private float aTmpChannelWidth, aTmpTimeWidth, aTmpAfterRight, aTmpExtraBaseline;
    private int aTmpChannelShaderColor, aTmpAfterShaderColor;
    private TextStruct aTmpTitleStruct, aTmpStreamPlaceHolderTextStruct;

    /**
     * aAllowPressed is set only by an ACTION_DOWN that landed on the after line, and aPressed
     * mirrors isPressed(); the pressed color is used only when both hold.
     */
    private boolean aAllowPressed, aPressed;
    private OnBroadcastClickListener aOnBroadcastClickListener;

    public ListingBroadcastInfoView(Context context) {
        this(context, null);
    }

    public ListingBroadcastInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListingBroadcastInfoView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ListingBroadcastInfoView(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs, defStyle);

        // All sizes are dp values scaled by density, and int sizes add 0.5 to round; at density 2
        // the side pad is (int) 14.5 = 14 and aPadExtraRating is (int) 9.83 = 9.
        final float density = context.getResources().getDisplayMetrics().density;

        aTypefaceNormal = TypefaceUtil.getTypeface(context, "verdana", 1424);
        aTypefaceBold = TypefaceUtil.getTypeface(context, "verdana", 1724);

        aPaintGeneral = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        aPaintGeneral.setTextSize(11.0f * density);
        aPaintGeneral.setTypeface(aTypefaceNormal);

        aPaintTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        aPaintTitle.setTextSize(14.0f * density);
        aPaintTitle.setTypeface(aTypefaceBold);
        aPaintTitle.setColor(0xff132d44);

        aBaselineHeader = 17.00f * density;
        aBaselineTitle = 37.00f * density;
        // Ascents are negative, so this baseline places the top of the small text where the top of
        // the title text would be; with no title lines the extras line takes the title's slot.
        aBaselineExtra = aBaselineTitle + aPaintTitle.ascent() - aPaintGeneral.ascent();
        aBaselineExtraDistance = 16.333334f * density;
        aBaselineAfter = -8.333333f * density;
        aPadLeft = aPadRight = (int) (7.00000f * density + 0.5f);
        aPadExtraRating = (int) (4.6666665f * density + 0.5f);
        // Width of the horizontal fade that replaces truncation for text that is too wide, 40 px
        // at density 2.
        aFadeStrength = 20.0f * density;

        aDrawableRemember = ContextCompat.getDrawable(context, R.drawable.ic_remember_listing);
        aDrawableRating = ContextCompat.getDrawable(context, R.drawable.ic_rating);
        aColorShaderStreamPlaceholder = ContextCompat.getColor(context, R.color.shader_stream_placeholder);
    }

    /**
     * Each block compares a new value with the stored one and, on a change, drops exactly the
     * caches that value feeds, so an unchanged row skips relayout and redraw. A null broadcast
     * with headerOnly blanks the header and the title, while a null broadcast without headerOnly
     * still shows the channel found by channelId and a placeholder title.
     */
    public void update(BroadcastNG broadcast, int channelId, long pinAfterId, int afterFlags, String pinAfter, boolean headerOnly) {
        boolean changed = false;

        final String pinChannel, pinChannelLabel;
        aIsStream = false;
        // Placeholders and stream broadcasts outside the flatrate get a colored overlay and a dark
        // time color in onDraw.
        final boolean isStreamPlaceHolderOrNotInFlatrate = broadcast != null && (broadcast.isStreamPlaceHolder() || (broadcast.isStreamBroadcast() && !broadcast.isStreamInFlatrate()));
        if (aIsStreamPlaceHolderOrNotInFlatrate != isStreamPlaceHolderOrNotInFlatrate) {
            aIsStreamPlaceHolderOrNotInFlatrate = isStreamPlaceHolderOrNotInFlatrate;
            changed = true;
        }
        if (broadcast == null && headerOnly) {
            pinChannel = pinChannelLabel = null;
        } else {
            // The broadcast's own channelId takes precedence; the channelId argument is used only
            // when there is no broadcast.
            final Channel tmp = AbstractSession.getChannelById(broadcast != null ? broadcast.channelId : channelId);
            pinChannel = tmp != null ? tmp.getNameClean() : null;
            pinChannelLabel = tmp != null ? tmp.label : null;

            if (tmp != null) {
                aIsStream = tmp.isStreaming;
            }
        }
        aDrawableRemember = aIsStream ? ContextCompat.getDrawable(getContext(), R.drawable.ic_remember_alt_x) : ContextCompat.getDrawable(getContext(), R.drawable.ic_remember_listing);
        // Both the icon and its offset are set on every call; for example, at density 3 the offset
        // is (int) (1.998 + 0.5) = 2 px downward for streaming channels.
        aRememberIconOffset = aIsStream ? (int) (getResources().getDisplayMetrics().density * 0.666f + 0.5f) : 0;
        if (!TextUtils.equals(aPinChannel, pinChannel)) {
            aPinChannel = pinChannel;
            aTmpChannelWidth = -1;
            aTmpChannelShader = null;
            changed = true;
        }
        // The label also resets the time cache because onDraw shows the label in place of the time
        // when there are no times.
        if (!TextUtils.equals(aPinChannelLabel, pinChannelLabel)) {
            aPinChannelLabel = pinChannelLabel;
            aTmpTime = null;
            aTmpTimeWidth = -1;
            aTmpChannelWidth = -1;
            aTmpChannelShader = null;
            changed = true;
        }

        // a stream broadcast is an "after" item that shows its footer text instead of a time
        final int pinTime = broadcast != null && !broadcast.isStreamBroadcast() ? broadcast.time : -1;
        if (aPinTime != pinTime) {
            aPinTime = pinTime;
            aTmpTime = null;
            aTmpTimeWidth = -1;
            aTmpChannelWidth = -1;
            aTmpChannelShader = null;
            changed = true;
        }

        // aPinTime was just set from this broadcast, so a non-negative value guarantees broadcast
        // is non-null here; an end time is kept only together with a start time.
        final int pinTimeEnd = aPinTime >= 0 ? broadcast.timeEnd : -1;
        if (aPinTimeEnd != pinTimeEnd) {
            aPinTimeEnd = pinTimeEnd;
            aTmpTime = null;
            aTmpTimeWidth = -1;
            aTmpChannelWidth = -1;
            aTmpChannelShader = null;
            changed = true;
        }

        // The placeholder title depends on whether the channel streams and is used only when there
        // is no broadcast and headerOnly is false.
        final String pinTitle = broadcast != null ? broadcast.getCleanTitle() : headerOnly ? null : (aIsStream ? "Keine Mediainformationen verfuegbar" : "Keine Programminformationen verfuegbar");
        if (!TextUtils.equals(aPinTitle, pinTitle)) {
            aPinTitle = pinTitle;
            if (aTmpTitleStruct != null) {
                aTmpTitleStruct.clear();
            }
            // The extras baseline depends on the title's line count, so it falls back to the
            // single-slot value until the title is laid out again.
            aTmpExtraBaseline = aBaselineExtra;
            aTmpExtra = null;
            changed = true;
        }

        final String pinStreamPlaceHolderText = broadcast == null ? null : broadcast.tmpStreamPlaceHolderText;
        // The title struct is also cleared because its maximum line count in onDraw depends on
        // whether placeholder text is present.
        if (!TextUtils.equals(aPinStreamPlaceHolderText, pinStreamPlaceHolderText)) {
            aPinStreamPlaceHolderText = pinStreamPlaceHolderText;
            if (aTmpStreamPlaceHolderTextStruct != null) {
                aTmpStreamPlaceHolderTextStruct.clear();
            }
            if (aTmpTitleStruct != null) {
                aTmpTitleStruct.clear();
            }
            aTmpExtraBaseline = aBaselineExtra;
            aTmpExtra = null;
            changed = true;
        }

        final String pinExtraGenre = broadcast == null ? null : broadcast.genre;
        if (!TextUtils.equals(aPinExtraGenre, pinExtraGenre)) {
            aPinExtraGenre = pinExtraGenre;
            aTmpExtra = null;
            changed = true;
        }
        final String pinExtraCountry = broadcast == null ? null : broadcast.country;
        if (!TextUtils.equals(aPinExtraCountry, pinExtraCountry)) {
            aPinExtraCountry = pinExtraCountry;
            aTmpExtra = null;
            changed = true;
        }
        final String pinExtraYear = broadcast == null ? null : broadcast.year;
        if (!TextUtils.equals(aPinExtraYear, pinExtraYear)) {
            aPinExtraYear = pinExtraYear;
            aTmpExtra = null;
            changed = true;
        }
        // the lowest three flag bits hold the rating
        final int pinExtraRating = broadcast == null ? 0 : (broadcast.flags & 7);
        // A null broadcast yields 0, so both halves amount to comparing the new rating with the
        // stored one.
        if ((broadcast == null && aPinExtraRating != 0) || (broadcast != null && pinExtraRating != aPinExtraRating)) {
            aPinExtraRating = pinExtraRating;
            aTmpExtra = null;
            changed = true;
        }

        // A stream broadcast's after line is its footer with no id, so it gets no prefix and
        // cannot make the view clickable.
        if (broadcast != null && broadcast.isStreamBroadcast()) {
            pinAfter = broadcast.footerText;
            pinAfterId = Long.MIN_VALUE;
        }
        // The id counts only when there is after text; null text always stores Long.MIN_VALUE, so
        // a new id with null text is no change.
        if (!TextUtils.equals(aPinAfter, pinAfter) || aPinAfterId != (pinAfter == null ? Long.MIN_VALUE : pinAfterId)) {
            aPinAfter = pinAfter;
            aTmpAfter = null;
            aTmpAfterShader = null;
            aPinAfterId = aPinAfter == null ? Long.MIN_VALUE : pinAfterId;

            // While the after item is disabled the line is not drawn, so no redraw is requested
            // for it and the view stays unclickable.
            if (aAfterEnabled) {
                setClickable(aPinAfterId != Long.MIN_VALUE && aPinAfter != null && aOnBroadcastClickListener != null);
                changed = true;
            } else {
                setClickable(false);
            }
        }

        if (changed) {
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only a width change matters, because every cached width, fade and title wrap derives
        // from the width; the after line's vertical position is computed from the height at each
        // draw.
        if (w != oldw) {
            clearImmediate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The header time string survives because it does not depend on width.
        clearImmediate();
    }

    private void clearImmediate() {
        aTmpChannelWidth = -1;
        aTmpChannelShader = null;
        if (aTmpTitleStruct != null) {
            aTmpTitleStruct.clear();
        }
        aTmpExtraBaseline = aBaselineExtra;
        aTmpExtra = null;
        aTmpAfter = null;
        aTmpAfterShader = null;
        if (aTmpStreamPlaceHolderTextStruct != null) {
            aTmpStreamPlaceHolderTextStruct.clear();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth(), height = getHeight();
        final boolean isSelected = isSelected();

        StringBuilder sb = null;
        // The header text is built when any header part exists and no cached text is present, e.g.
        // "20:15-21:45"; with no times it falls back to the channel label, and with nothing at all
        // it stays null with width 0.
        if ((aPinTime >= 0 || aPinTimeEnd >= 0 || aPinChannel != null) && aTmpTime == null) {
            sb = new StringBuilder();

            final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
            if (aPinTime >= 0) {
                // Multiplying by the long literal 1000l makes the product a long, so large second
                // counts do not overflow int.
                calendar.setTimeInMillis(aPinTime * 1000l);
                sb.append(String.format(Locale.ENGLISH, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
            }
            if (aPinTimeEnd >= 0) {
                if (aPinTime >= 0) {
                    sb.append('-');
                }
                calendar.setTimeInMillis(aPinTimeEnd * 1000l);
                sb.append(String.format(Locale.ENGLISH, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
            }
            if (sb.length() == 0 && aPinChannelLabel != null) {
                sb.append(aPinChannelLabel);
            }
            if (sb.length() > 0) {
                aTmpTime = sb.toString();
                aTmpTimeWidth = aPaintGeneral.measureText(aTmpTime);
            } else {
                aTmpTime = null;
                aTmpTimeWidth = 0;
            }
        }

        if (aPinChannel != null) {
            aPaintGeneral.setColor(isSelected ? 0xffffffff : 0xff132d44);
            if (aTmpChannelWidth < 0) {
                aPaintGeneral.setTypeface(aTypefaceBold);
                // Room left for the channel name: for example, width 400, pads 14, time width 80.2
                // (ceil 81, plus gap 9) and not selected gives 400 - 14 - 90 - 14 = 282 px.
                final int center = width - aPadLeft - (aTmpTimeWidth > 0 ? (int) Math.ceil(aTmpTimeWidth) + aPadExtraRating : 0) - (isSelected ? aDrawableRemember.getIntrinsicWidth() + aPadExtraRating : 0) - aPadRight;
                final float measureText = aPaintGeneral.measureText(aPinChannel);
                if (measureText <= center) {
                    aTmpChannelWidth = measureText;
                } else {
                    aTmpChannelWidth = center;
                    // A name wider than the room is clamped to it and faded; the end color keeps
                    // the RGB with alpha 0, and CLAMP keeps full color left of the fade and
                    // transparent right of it, e.g. from x 256 to 296 for the example above at
                    // density 2.
                    aTmpChannelShader = new LinearGradient(aPadLeft + center - aFadeStrength, 0, aPadLeft + center, 0, aTmpChannelShaderColor = aPaintGeneral.getColor(), aPaintGeneral.getColor() & 0x00ffffff, Shader.TileMode.CLAMP);
                }
            }
        }
        if (isSelected) {
            aPaintGeneral.setTypeface(aTypefaceNormal);
            canvas.save();
            // The highlight box spans the channel, the time and the remember icon, with half a pad
            // of margin at each end, and reaches one pixel below the header text's descent.
            canvas.clipRect(aPadLeft / 2.0f, 0f, aPadLeft + (aTmpChannelWidth > 0 ? (int) Math.ceil(aTmpChannelWidth) + aPadExtraRating : 0) + (aTmpTimeWidth > 0 ? (int) Math.ceil(aTmpTimeWidth) + aPadExtraRating : 0) + aDrawableRemember.getIntrinsicWidth() + aPadLeft / 2.0f, aBaselineHeader + aPaintGeneral.descent() + 1);
            canvas.drawColor(0xffd20059);
            canvas.restore();
        }
        if (aTmpChannelWidth > 0) {
            aPaintGeneral.setTypeface(aTypefaceBold);
            aPaintGeneral.setColor(isSelected ? 0xffffffff : 0xff132d44);
            if (aTmpChannelShader != null) {
                // Selection switches the text between white and dark, so a gradient built for the
                // other color is rebuilt at the same position.
                if (aTmpChannelShaderColor != aPaintGeneral.getColor()) {
                    aTmpChannelShader = new LinearGradient(aPadLeft + aTmpChannelWidth - aFadeStrength, 0, aPadLeft + aTmpChannelWidth, 0, aTmpChannelShaderColor = aPaintGeneral.getColor(), aPaintGeneral.getColor() & 0x00ffffff, Shader.TileMode.CLAMP);
                }
                aPaintGeneral.setShader(aTmpChannelShader);
            }
            canvas.drawText(aPinChannel, aPadLeft, aBaselineHeader, aPaintGeneral);

            // The shader is removed so that later text drawn with the shared paint is not faded.
            if (aTmpChannelShader != null) {
                aPaintGeneral.setShader(null);
            }
        }
        if (aTmpTime != null) {
            aPaintGeneral.setTypeface(aTypefaceNormal);
            aPaintGeneral.setColor(isSelected ? 0xffffffff : aIsStreamPlaceHolderOrNotInFlatrate? 0xff132d44 : 0xffd20059);
            // The time starts one gap after the channel name; when there is no name it starts at
            // the left pad.
            canvas.drawText(aTmpTime, aPadLeft + (aTmpChannelWidth > 0 ? aTmpChannelWidth + aPadExtraRating : 0), aBaselineHeader, aPaintGeneral);
        }
        if (isSelected) {
            final int center = aPadLeft + (aTmpChannelWidth > 0 ? (int) Math.ceil(aTmpChannelWidth) + aPadExtraRating : 0) + (aTmpTimeWidth > 0 ? (int) Math.ceil(aTmpTimeWidth) + aPadExtraRating : 0);
            // The remember icon follows the time with its bottom on the header baseline, shifted
            // by aRememberIconOffset.
            aDrawableRemember.setBounds(center, Math.round(aBaselineHeader) - aDrawableRemember.getIntrinsicHeight() + aRememberIconOffset, center + aDrawableRemember.getIntrinsicWidth(), Math.round(aBaselineHeader) + aRememberIconOffset);
            aDrawableRemember.draw(canvas);
        }

        if (aPinTitle != null) {
            // The title is laid out again when its struct is new or reports a negative line count;
            // it gets up to 3 lines only when the after line is disabled and there is no
            // placeholder text, otherwise 2.
            if (aTmpTitleStruct == null || aTmpTitleStruct.getLineCount() < 0) {
                if (aTmpTitleStruct == null) {
                    aTmpTitleStruct = new TextStruct();
                }
                aTmpTitleStruct.update(aPinTitle, width - aOverWidth - aPadLeft - aPadRight, !aAfterEnabled && aPinStreamPlaceHolderText == null ? 3 : 2, true, aFadeStrength, aPaintTitle);
                // With n title lines the extras baseline moves below the last line; for example,
                // with 2 lines it is aBaselineTitle plus one title line height plus 16.33 dp.
                aTmpExtraBaseline = aTmpTitleStruct.getLineCount() == 0 ? aBaselineExtra : aBaselineTitle + (-aPaintTitle.ascent() + aPaintTitle.descent()) * (aTmpTitleStruct.getLineCount() - 1) + aBaselineExtraDistance;
            }

            canvas.save();
            // Lines are drawn from the translated origin, one title line height (descent minus
            // ascent) apart.
            canvas.translate(aPadLeft, aBaselineTitle);
            aTmpTitleStruct.drawText(canvas, 0, 0, -aPaintTitle.ascent() + aPaintTitle.descent(), aPaintTitle);
            canvas.restore();
        }
        if (aPinExtraGenre != null || aPinExtraCountry != null || aPinExtraYear != null || aPinExtraRating > 0) {
            aPaintGeneral.setTypeface(aTypefaceNormal);
            aPaintGeneral.setColor(0xff132d44);
            if (aTmpExtra == null) {
                // A non-null title means the struct was created above in this same draw, so
                // getLineCount() is safe; the over width is ignored only when the after line is
                // disabled and the title fills 3 lines.
                final int center = width - (!aAfterEnabled && aPinTitle != null && aTmpTitleStruct.getLineCount() >= 3 ? 0 : aOverWidth) - aPadLeft - aPadRight;
                float measureText = 0;
                if (sb == null) {
                    sb = new StringBuilder();
                } else {
                    sb.delete(0, sb.length());
                }

                // Pieces are appended while they fit; for example, genre "Drama", country "USA"
                // and year "1999" give "Drama, USA 1999", and if "USA" does not fit the result is
                // "Drama, 1999".
                String delim = "";
                if (aPinExtraGenre != null) {
                    sb.append(delim);
                    sb.append(aPinExtraGenre);
                    measureText = aPaintGeneral.measureText(sb, 0, sb.length());
                    if (measureText > center) {
                        // A genre that does not fit is dropped, and the delimiter stays empty so
                        // the next piece starts the line.
                        sb.delete(sb.length() - aPinExtraGenre.length(), sb.length());
                        measureText = 0;
                    } else {
                        delim = ", ";
                    }
                }
                if (aPinExtraCountry != null) {
                    sb.append(delim);
                    sb.append(aPinExtraCountry);
                    final float tmp = aPaintGeneral.measureText(sb, 0, sb.length());
                    if (tmp > center) {
                        // Only the piece that overflowed and its delimiter are removed, and delim
                        // keeps its value for the year; measureText keeps tracking the width of
                        // the text that was kept.
                        sb.delete(sb.length() - aPinExtraCountry.length() - delim.length(), sb.length());
                    } else {
                        delim = " ";
                        measureText = tmp;
                    }
                }
                if (aPinExtraYear != null) {
                    sb.append(delim);
                    sb.append(aPinExtraYear);
                    final float tmp = aPaintGeneral.measureText(sb, 0, sb.length());
                    if (tmp > center) {
                        sb.delete(sb.length() - aPinExtraYear.length() - delim.length(), sb.length());
                    } else {
                        measureText = tmp;
                    }
                }
                if (sb.length() > 0) {
                    aTmpExtra = sb.toString();
                } else {
                    // An empty string rather than null marks the cache as built even when no piece
                    // fits.
                    aTmpExtra = "";
                }

                // The rating icon goes one gap after the text if both fit, at the left pad if
                // there is no text and the icon fits, and otherwise stays hidden at -1.
                aTmpExtraRating = -1;
                if (aPinExtraRating > 0) {
                    aDrawableRating.setLevel(aPinExtraRating);
                    final int intrinsicWidth = aDrawableRating.getIntrinsicWidth();
                    if (intrinsicWidth > 0) {
                        if (measureText > 0) {
                            if (measureText + aPadExtraRating + intrinsicWidth <= center) {
                                aTmpExtraRating = (int) (aPadLeft + Math.ceil(measureText) + aPadExtraRating);
                            }
                        } else if (intrinsicWidth <= center) {
                            aTmpExtraRating = aPadLeft;
                        }
                    }
                }
            }

            if (aTmpExtra.length() > 0) {
                canvas.drawText(aTmpExtra, aPadLeft, aTmpExtraBaseline, aPaintGeneral);
            }
            if (aTmpExtraRating >= 0) {
                // The icon's bottom sits on the extras baseline.
                final int offset = Math.round(aTmpExtraBaseline);
                aDrawableRating.setBounds(aTmpExtraRating, offset - aDrawableRating.getIntrinsicHeight(), aTmpExtraRating + aDrawableRating.getIntrinsicWidth(), offset);
                aDrawableRating.draw(canvas);
            }
        }
        if (aAfterEnabled && aPinAfter != null) {
            aPaintGeneral.setTypeface(aTypefaceNormal);
            aPaintGeneral.setColor(aAllowPressed && aPressed ? 0xffd20059 : 0xff132d44);
            if (aTmpAfter == null) {
                // The prefix is added only when there is an after id, so a stream footer shows on
                // its own.
                aTmpAfter = aPinAfterId != Long.MIN_VALUE ? "Danach: " + aPinAfter : aPinAfter;
                final float measureText = aPaintGeneral.measureText(aTmpAfter);
                // Text wider than the space between the pads fades out over its last aFadeStrength
                // pixels before the right pad.
                if (measureText > width - aPadLeft - aPadRight) {
                    aTmpAfterShader = new LinearGradient(width - aPadRight - aFadeStrength, 0, width - aPadRight, 0, aTmpAfterShaderColor = aPaintGeneral.getColor(), aPaintGeneral.getColor() & 0x00ffffff, Shader.TileMode.CLAMP);
                }
                // aTmpAfterRight is the right edge used by onTouchEvent's hit test, capped at the
                // view width.
                aTmpAfterRight = Math.min(width, measureText + aPadLeft + aPadRight);
            }

            if (aTmpAfterShader != null) {
                if (aTmpAfterShaderColor != aPaintGeneral.getColor()) {
                    aTmpAfterShader = new LinearGradient(width - aPadRight - aFadeStrength, 0, width - aPadRight, 0, aTmpAfterShaderColor = aPaintGeneral.getColor(), aPaintGeneral.getColor() & 0x00ffffff, Shader.TileMode.CLAMP);
                }
                aPaintGeneral.setShader(aTmpAfterShader);
            }
            canvas.drawText(aTmpAfter, aPadLeft, height + aBaselineAfter, aPaintGeneral);

            if (aTmpAfterShader != null) {
                aPaintGeneral.setShader(null);
            }
        }
        // The overlay covers everything drawn so far, and the placeholder text below is painted on
        // top of it.
        if (aIsStreamPlaceHolderOrNotInFlatrate) {
            canvas.save();
            canvas.drawColor(aColorShaderStreamPlaceholder);
            canvas.restore();
        }
        if (aPinStreamPlaceHolderText != null) {
            aPaintGeneral.setTypeface(aTypefaceNormal);
            aPaintGeneral.setColor(0xffd20059);
            if (aTmpStreamPlaceHolderTextStruct == null || aTmpStreamPlaceHolderTextStruct.getLineCount() < 0) {
                if (aTmpStreamPlaceHolderTextStruct == null) {
                    aTmpStreamPlaceHolderTextStruct = new TextStruct();
                }
                // The placeholder text is a single faded line with the same width rule as the
                // title; it is drawn on the after line's baseline.
                aTmpStreamPlaceHolderTextStruct.update(aPinStreamPlaceHolderText, width - aOverWidth - aPadLeft - aPadRight, 1, true, aFadeStrength, aPaintGeneral);
            }

            canvas.save();
            aTmpStreamPlaceHolderTextStruct.drawText(canvas, aPadLeft, height + aBaselineAfter, 0, aPaintGeneral);
            canvas.restore();
        }
    }

    @Override
    protected void dispatchSetSelected(boolean selected) {
        // The channel's available width depends on whether the remember icon is reserved, which is
        // true only when the view is selected, so it is measured again.
        super.dispatchSetSelected(selected);
        aTmpChannelWidth = -1;
        aTmpChannelShader = null;
    }

    /**
     * The over width narrows the title, extras and placeholder text, so all three caches are
     * dropped.
     */
    public void setOverWidth(int overWidth) {
        if (aOverWidth != overWidth) {
            aOverWidth = overWidth;
            aTmpExtra = null;

            if (aTmpTitleStruct != null) {
                aTmpTitleStruct.clear();
            }
            if (aTmpStreamPlaceHolderTextStruct != null) {
                aTmpStreamPlaceHolderTextStruct.clear();
            }
            invalidate();
        }
    }

    /**
     * Clickable only when the after item is enabled and there is both a listener and after text.
     */
    public void setOnBroadcastClickListener(OnBroadcastClickListener l) {
        if (aOnBroadcastClickListener != l) {
            aOnBroadcastClickListener = l;
            setClickable(aAfterEnabled && l != null && aPinAfter != null);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press starts only inside the after line: x left of aTmpAfterRight, and y no
                // higher than height + 2 × aBaselineAfter + ascent, about two after offsets plus
                // one text height above the bottom. The call also requires the base class to
                // accept the event, which needs the view to be clickable.
                if (!aAfterEnabled || aOnBroadcastClickListener == null || aPinAfter == null ||
                        event.getX() >= aTmpAfterRight ||
                        event.getY() < getHeight() + 2 * aBaselineAfter + aPaintGeneral.ascent() ||
                        !super.onTouchEvent(event)) {
                    return false;
                }

                aAllowPressed = true;
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel the gate is closed, and a redraw drops the pressed color if
                // it was shown.
                if (aAllowPressed) {
                    aAllowPressed = false;

                    if (aPressed) {
                        invalidate();
                    }
                }
        }

        // The base handling still runs for every action, including the DOWN accepted above, so
        // press state and click detection work as usual.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Only a real after id is reported; stream footers with no id fall through to the base
        // behavior.
        if (aAfterEnabled && aPinAfterId != Long.MIN_VALUE && aOnBroadcastClickListener != null) {
            try {
                // If the listener declines, false is returned and no click sound plays.
                if (!aOnBroadcastClickListener.onBroadcastClicked(aPinAfterId, null, this)) {
                    return false;
                }
                playSoundEffect(SoundEffectConstants.CLICK);

            } finally {
                // The accessibility click event is sent even when the listener declines or throws.
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            return true;
        }

        return super.performClick();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws happen only for presses that started on the after line while that line is shown,
        // so the pressed color tracks the finger without extra redraws.
        final boolean isPressed = isPressed();

        if (isPressed != aPressed) {
            aPressed = !aPressed;

            if (aAllowPressed && aAfterEnabled && aPinAfter != null) {
                invalidate();
            }
        }
    }

    /**
     * Enabling or disabling the after line changes the title's maximum line count and the extras
     * width, so both caches are dropped; disabling also drops the cached after text and fade.
     */
    public void setAfterItemEnabled(boolean enabled) {
        if (aAfterEnabled != enabled) {
            aAfterEnabled = enabled;

            boolean changed = false;
            if (enabled) {
                setClickable(aOnBroadcastClickListener != null && aPinAfter != null);
                changed = aPinAfter != null;

                if (aPinTitle != null) {
                    if (aTmpTitleStruct != null) {
                        aTmpTitleStruct.clear();
                    }
                    changed = true;
                }
                if (aPinStreamPlaceHolderText != null) {
                    if (aTmpStreamPlaceHolderTextStruct != null) {
                        aTmpStreamPlaceHolderTextStruct.clear();
                    }
                    changed = true;
                }
                if (aTmpExtra != null) {
                    aTmpExtra = null;
                    changed = true;
                }
            } else {
                setClickable(false);
                if (aTmpAfter != null) {
                    aTmpAfter = null;
                    aTmpAfterShader = null;
                    changed = true;
                }
                if (aPinTitle != null) {
                    if (aTmpTitleStruct != null) {
                        aTmpTitleStruct.clear();
                    }
                    changed = true;
                }
                if (aPinStreamPlaceHolderText != null) {
                    if (aTmpStreamPlaceHolderTextStruct != null) {
                        aTmpStreamPlaceHolderTextStruct.clear();
                    }
                    changed = true;
                }
                if (aTmpExtra != null) {
                    aTmpExtra = null;
                    changed = true;
                }
            }

            if (changed) {
                invalidate();
            }
        }
    }
}
