/*
 * Maps genre ids 0 to 8 to their icon resources and loads them in three variants: tinted by a
 * color state list, untinted, or tinted solid white. Ids outside that range, a missing resource or
 * a null Genre give null. Each variant runs the same switch and passes the drawable through
 * DrawableUtils.INSTANCE.fixDrawable before any tinting.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import de.evlator.gong.model.Genre;
import de.evlator.util.DrawableUtils;
import de.evlator.util.Helper;

import evlator.klack.phone.R;

public class GenreUtils {

    /**
     * The private constructor means there are no instances, only static helpers.
     */
    private GenreUtils() {

    }

    /**
     * Tint used by getDrawable. ColorStateList takes the first state set that matches, so selected
     * and pressed both give opaque white, and the third color applies otherwise. View.setSelected
     * propagates to child views, so an icon in a selected row turns white.
     */
    private static final ColorStateList COLOR_STATE_LIST = new ColorStateList(new int[][] {
            new int[] { android.R.attr.state_selected },
            new int[] { android.R.attr.state_pressed },
            Helper.EMPTY_INT_ARRAY,
    },
    new int[] {
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFF5780A9,
    });

    public static Drawable getDrawable(Context pContext, Genre pGenre) {

        // Null-safe shortcut that looks up the icon by the genre's mId.
        return pGenre == null ? null : getDrawable(pContext, pGenre.mId);
    }

    /**
     * Genre ids as the switch statements expect them; id 0 is the all-genres entry that
     * GenreRecyclerAdapter shows as its first row.
     */
    private static final int GENRE_ALL = 0;
    private static final int GENRE_MOVIES = 1;
    private static final int GENRE_SERIES = 2;
    private static final int GENRE_SPORT = 3;
    private static final int GENRE_DOCUMENTATION = 4;
    private static final int GENRE_MUSIC = 5;
    private static final int GENRE_SHOWS = 6;
    private static final int GENRE_KIDS = 7;
    private static final int GENRE_SUBTITLES = 8;

    /**
     * For example, id 3 loads ic_genre_sport, while id 9 or -1 falls to default and returns null
     * without touching resources.
     */
    public static Drawable getDrawable(Context pContext, int pGenreId) {

        int icon;
        switch (pGenreId) {
        case GENRE_ALL:
            icon = R.drawable.ic_genre_all;
            break;
        case GENRE_MOVIES:
            icon = R.drawable.ic_genre_movies;
            break;
        case GENRE_SERIES:
            icon = R.drawable.ic_genre_series;
            break;
        case GENRE_SPORT:
            icon = R.drawable.ic_genre_sport;
            break;
        case GENRE_DOCUMENTATION:
            icon = R.drawable.ic_genre_documentation;
            break;
        case GENRE_MUSIC:
            icon = R.drawable.ic_genre_music;
            break;
        case GENRE_SHOWS:
            icon = R.drawable.ic_genre_shows;
            break;
        case GENRE_KIDS:
            icon = R.drawable.ic_genre_kids;
            break;
        case GENRE_SUBTITLES:
            icon = R.drawable.ic_genre_subtitles;
            break;
        default:
            icon = 0;
        }

        if (icon == 0) return null;

        // AppCompatResources can also inflate vector drawables on older platforms; a null result
        // is passed on as null.
        Drawable drawable = AppCompatResources.getDrawable(pContext, icon);

        if (drawable == null) return null;
        
        DrawableUtils.INSTANCE.fixDrawable(drawable);
        
        // Wrapping and then mutating gives this drawable its own state, so the tint below does not
        // change other drawables loaded from the same resource.
        drawable = DrawableCompat.wrap(drawable).mutate();

        // A state list rather than a single color, so the icon color follows the view's selected
        // and pressed state.
        DrawableCompat.setTintList(drawable, COLOR_STATE_LIST);
        
        return drawable;
    }

    /**
     * Same lookup without wrapping or tinting, so the icon keeps its resource colors.
     */
    public static Drawable getInactiveDrawable(Context pContext, int pGenreId) {

        int icon;
        switch (pGenreId) {
        case GENRE_ALL:
            icon = R.drawable.ic_genre_all;
            break;
        case GENRE_MOVIES:
            icon = R.drawable.ic_genre_movies;
            break;
        case GENRE_SERIES:
            icon = R.drawable.ic_genre_series;
            break;
        case GENRE_SPORT:
            icon = R.drawable.ic_genre_sport;
            break;
        case GENRE_DOCUMENTATION:
            icon = R.drawable.ic_genre_documentation;
            break;
        case GENRE_MUSIC:
            icon = R.drawable.ic_genre_music;
            break;
        case GENRE_SHOWS:
            icon = R.drawable.ic_genre_shows;
            break;
        case GENRE_KIDS:
            icon = R.drawable.ic_genre_kids;
            break;
        case GENRE_SUBTITLES:
            icon = R.drawable.ic_genre_subtitles;
            break;
        default:
            icon = 0;
        }

        if (icon == 0) return null;

        Drawable drawable = AppCompatResources.getDrawable(pContext, icon);

        if (drawable == null) return null;
        
        DrawableUtils.INSTANCE.fixDrawable(drawable);

        return drawable;
    }

    /**
     * Same lookup, but tinted a fixed white whatever the view state is.
     */
    public static Drawable getActiveDrawable(Context pContext, int pGenreId) {

        int icon;
        switch (pGenreId) {
        case GENRE_ALL:
            icon = R.drawable.ic_genre_all;
            break;
        case GENRE_MOVIES:
            icon = R.drawable.ic_genre_movies;
            break;
        case GENRE_SERIES:
            icon = R.drawable.ic_genre_series;
            break;
        case GENRE_SPORT:
            icon = R.drawable.ic_genre_sport;
            break;
        case GENRE_DOCUMENTATION:
            icon = R.drawable.ic_genre_documentation;
            break;
        case GENRE_MUSIC:
            icon = R.drawable.ic_genre_music;
            break;
        case GENRE_SHOWS:
            icon = R.drawable.ic_genre_shows;
            break;
        case GENRE_KIDS:
            icon = R.drawable.ic_genre_kids;
            break;
        case GENRE_SUBTITLES:
            icon = R.drawable.ic_genre_subtitles;
            break;
        default:
            icon = 0;
        }

        if (icon == 0) return null;

        Drawable drawable = AppCompatResources.getDrawable(pContext, icon);

        if (drawable == null) return null;
        
        DrawableUtils.INSTANCE.fixDrawable(drawable);
        
        drawable = DrawableCompat.wrap(drawable).mutate();

        DrawableCompat.setTint(drawable, 0xFFFFFFFF);
        
        return drawable;
    }
}
