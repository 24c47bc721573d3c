/*
 * Lists every main channel for adding to or removing from one user edit group, optionally narrowed
 * by space-separated filter words. The list is computed lazily in getItems and cached until
 * notifyDataSetChanged clears it. Each row is tagged with its Channel. The add and delete buttons
 * resolve that tag, ask the session to change the target edit group, and then either submit
 * through SettingsActivity or refresh the rows. setAdapter selects the target group and moves the
 * session observer onto that group's observable. startObserving and stopObserving keep that
 * registration tied to whether the adapter is observed.
 */
package de.evlator.klack.model.session;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractImageItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.SettingsActivity;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.ITextFilteredAdapter;
import de.evlator.util.Helper;

import java.util.Arrays;
import java.util.Locale;

import evlator.klack.phone.R;

public class SettingsChannelAdapter extends AbstractImageItemAdapter<Channel> implements ITextFilteredAdapter
{
    /**
     * -1 means no target group; in that state no edit-group observable is watched.
     */
    private int aTargetChannelGroupId = -1;
    /**
     * Lower-cased, deduplicated filter words, or null for no filter.
     */
    private String[] aFilterTexts;
    /**
     * Cached result of getItems; null forces a rebuild on the next access.
     */
    private Channel[] aItems;
    private View.OnClickListener aOnClickAddListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View pChildView)
        {
            // Walks up from the clicked button to the nearest ancestor with a tag, which is
            // expected to be the row tagged with its Channel in getView.
            while (pChildView != null && pChildView.getTag() == null)
            {
                pChildView = (View) pChildView.getParent();
            }

            if (pChildView != null)
            {
                // On success the activity is told the channels were submitted; on failure only the
                // rows are redrawn so the buttons match the session again.
                if (aSession.addEditUserChannelGroupsChannel(
                    aTargetChannelGroupId,
                    ((Channel) pChildView.getTag()).getId()))
                {
                    ((SettingsActivity) pChildView.getContext()).onChannelsSubmit();
                }
                else
                {
                    // Update the view
                    notifyDataSetChanged();
                }
            }
        }
    };
    private View.OnClickListener aOnClickDeleteListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View pChildView)
        {
            // Same lookup as the add listener, finding the row's Channel from the clicked button.
            while (pChildView != null && pChildView.getTag() == null)
            {
                pChildView = (View) pChildView.getParent();
            }

            if (pChildView != null)
            {
                if (aSession.removeEditUserChannelGroupsChannel(
                    aTargetChannelGroupId,
                    ((Channel) pChildView.getTag()).getId()))
                {
                    ((SettingsActivity) pChildView.getContext()).onChannelsSubmit();
                }
                else
                {
                    // Update the view
                    notifyDataSetChanged();
                }
            }
        }
    };

    public SettingsChannelAdapter(Session pSession)
    {
        super(pSession, pSession.aMainChannelGroupsObservable);
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent)
    {
        Channel      lEntry     = getItem(pPosition);
        View         lRowView   = pConvertView;
        ScaleFitImageView lImageView;
        View         lItemAdd;
        View         lItemDelete;

        // A recycled view is reused only if it carries this layout's id; otherwise a new row is
        // inflated and its listeners are attached once, since reused rows keep them.
        if (lRowView == null || lRowView.getId() != R.id.settings_channel)
        {
            lRowView = View.inflate(pParent.getContext(), R.layout.settings_channel, null);
            lRowView.setId(R.id.settings_channel);

            lItemAdd = lRowView.findViewById(de.gong.base.R.id.item_add);
            lItemDelete = lRowView.findViewById(de.gong.base.R.id.item_delete);

            if (lItemDelete != null)
            {
                lItemDelete.setOnClickListener(aOnClickDeleteListener);
            }

            if (lItemAdd != null)
            {
                lItemAdd.setOnClickListener(aOnClickAddListener);
            }

            // Revoke image target if the view detaches from the window
            lImageView = (ScaleFitImageView) lRowView.findViewById(de.gong.base.R.id.item_image);

            if (lImageView != null)
            {
                // On detach the pending image load is revoked and the tag cleared, so a reattached
                // view always starts a fresh load.
                lImageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
                {
                    @Override
                    public void onViewAttachedToWindow(View pV)
                    {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View pV)
                    {
                        SettingsEditChannelGroupAdapter.ImageTarget lImageTarget = (SettingsEditChannelGroupAdapter.ImageTarget) pV.getTag();

                        if (lImageTarget != null)
                        {
                            lImageTarget.revoke();
                            pV.setTag(null);
                        }
                    }
                });
            }
        }
        else
        {
            lItemAdd = lRowView.findViewById(de.gong.base.R.id.item_add);
            lItemDelete = lRowView.findViewById(de.gong.base.R.id.item_delete);
        }

        // Title
        ((TextView) lRowView.findViewById(de.gong.base.R.id.item_title)).setText(Helper.selectNotNull(lEntry.getNameClean(), ""));

        // Image
        lImageView = (ScaleFitImageView) lRowView.findViewById(de.gong.base.R.id.item_image);

        if (lImageView != null)
        {
            // Trigger load if target not found or not the same
            SettingsEditChannelGroupAdapter.ImageTarget lImageTarget = (SettingsEditChannelGroupAdapter.ImageTarget) lImageView.getTag();

            // A new load starts only when the view has no target or its target does not match this
            // channel's id; the old target is revoked so a late result cannot land on a recycled
            // view.
            if (lImageTarget == null || !lImageTarget.equals(null, lEntry.getId()))
            {
                // Revoke old target
                if (lImageTarget != null)
                {
                    lImageTarget.revoke();
                }

                lImageTarget = new SettingsEditChannelGroupAdapter.ImageTarget(lImageView, lEntry.getId());
                lImageView.setTag(lImageTarget);
                lImageTarget.trigger();
            }
        }

        // Button mode
        if (aSession.getEditUserChannelGroup(aTargetChannelGroupId).hasChannel(lEntry.getId()))
        {
            // Channels already in the target group show only the delete button and are dimmed to
            // 0.6 alpha; the others show only add at full alpha. INVISIBLE keeps the button's
            // space, so the row layout does not shift.
            if (lItemAdd != null)
            {
                lItemAdd.setVisibility(View.INVISIBLE);
            }
            if (lItemDelete != null)
            {
                lItemDelete.setVisibility(View.VISIBLE);
            }
            lRowView.setAlpha(0.6f);
        }
        else
        {
            if (lItemAdd != null)
            {
                lItemAdd.setVisibility(View.VISIBLE);
            }
            if (lItemDelete != null)
            {
                lItemDelete.setVisibility(View.INVISIBLE);
            }
            lRowView.setAlpha(1.0f);
        }

        // The click listeners find this tag by walking up from the button.
        lRowView.setTag(lEntry);

        return lRowView;
    }

    @Override
    protected void startObserving()
    {
        // Besides the base observation, the target edit group's observable is watched, so its
        // changes refresh the button states.
        super.startObserving();

        if (aTargetChannelGroupId != -1)
        {
            // Data changed
            aSession.getEditUserChannelGroupObservable(aTargetChannelGroupId).registerObserver(getSessionObserver());
        }
    }

    @Override
    protected void stopObserving()
    {
        // The edit-group registration is undone before calling super, the reverse of the order in
        // startObserving.
        if (aTargetChannelGroupId != -1)
        {
            // Data changed
            aSession.getEditUserChannelGroupObservable(aTargetChannelGroupId).unregisterObserver(getSessionObserver());
        }

        super.stopObserving();
    }

    public void setAdapter(int pTargetChannelGroupId)
    {
        // Same id: returning early avoids a redundant refresh.
        if(aTargetChannelGroupId == pTargetChannelGroupId)
        {
            // No change
            return;
        }

        // The observer is moved only while the adapter is observed; if it is not, startObserving
        // later registers it on the new id.
        if (isObserved() && aTargetChannelGroupId != pTargetChannelGroupId)
        {
            if (aTargetChannelGroupId != -1)
            {
                aSession.getEditUserChannelGroupObservable(aTargetChannelGroupId).unregisterObserver(getSessionObserver());
            }
            if (pTargetChannelGroupId != -1)
            {
                aSession.getEditUserChannelGroupObservable(pTargetChannelGroupId).registerObserver(getSessionObserver());
            }
        }

        aTargetChannelGroupId = pTargetChannelGroupId;

        notifyDataSetChanged();
    }

    @Override
    protected Channel[] getItems()
    {
        if (aItems == null)
        {
            // Both branches below build a new array, so the cache never aliases a filtered result
            // from an earlier call.
            Channel[] lChannels = Channel.mapItems(ChannelGroup.ALL_MAIN.getChannels(), AbstractSession.getChannels());

            if (aFilterTexts != null)
            {
                // Filter by text
                Channel[] lFilteredChannels = new Channel[lChannels.length];
                int       lFilteredSize = 0;
                int       i; int j; String lName;
                for (i = 0; i < lChannels.length; ++i)
                {
                    lName = lChannels[i].getNameClean();
                    // While filtering, channels with a null or empty clean name are always left
                    // out.
                    if (lName != null && lName.length() > 0)
                    {
                        lName = lName.toLowerCase(Locale.GERMAN);

                        // Filter check
                        for (j = 0; j < aFilterTexts.length; ++j)
                        {
                            if (lName.indexOf(aFilterTexts[j]) == -1)
                            {
                                break;
                            }
                        }
                        // j equals the word count only when no word broke the loop, so a channel
                        // is kept only if its name contains every word. Example: the words "sport"
                        // and "hd" keep "sport 1 hd" but drop "sport 1".
                        if (j == aFilterTexts.length)
                        {
                            // Match all
                            lFilteredChannels[lFilteredSize++] = lChannels[i];
                        }
                    }
                }

                // The scratch array is trimmed to the match count; with zero matches Channel.EMPTY
                // is passed in its place.
                aItems = Helper.resize(lFilteredSize == 0 ? Channel.EMPTY : lFilteredChannels, lFilteredSize);
            }
            else
            {
                aItems = lChannels;
            }
        }

        return aItems;
    }

    @Override
    public int getItemPosition(long pItemId)
    {
        // Item ids are channel ids, so the long id is cast back to int for the lookup.
        return Channel.findItemPosition((int) pItemId, getItems());
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Clearing the cache first makes the redraw triggered by super use freshly computed items.
        aItems = null;
        super.notifyDataSetChanged();
    }

    @Override
    public void setFilterText(String pFilterText)
    {
        if (pFilterText == null)
        {
            if (aFilterTexts != null)
            {
                aFilterTexts = null;
                notifyDataSetChanged();
            }
        }
        else
        {
            // Filter words and channel names are both lower-cased with the German locale, so they
            // compare the same way. Splitting on runs of spaces gives an empty array for input of
            // only spaces, which clears the filter in the else branch.
            String[] lFilterTexts = pFilterText.toLowerCase(Locale.GERMAN).split(" +");
            if (lFilterTexts != null && lFilterTexts.length != 0)
            {
                // Sort and remove duplicates to speed up filter check
                Arrays.sort(lFilterTexts, Helper.STRING_COMPARATOR);
                int i; int j = 0;
                // After sorting, equal words sit next to each other. Each duplicate is removed by
                // shifting the tail left one place, and j counts the dead slots at the end.
                // Example: a, b, b, c becomes a, b, c, c with j = 1, giving three live words.
                for (i = 1; i < lFilterTexts.length - j; ++i)
                {
                    if (lFilterTexts[i].equals(lFilterTexts[i - 1]))
                    {
                        System.arraycopy(
                            lFilterTexts, i,
                            lFilterTexts, i - 1,
                            lFilterTexts.length - i - j);
                        --i;
                        ++j;
                    }
                }

                // Unchanged?
                if (aFilterTexts != null && aFilterTexts.length == lFilterTexts.length - j)
                {
                    // Compare to current state
                    for (i = 0; i < aFilterTexts.length; ++i)
                    {
                        if (aFilterTexts[i].equals(lFilterTexts[i]))
                        {
                            continue;
                        }
                        break;
                    }
                    if (i == aFilterTexts.length)
                    {
                        return;
                    }
                }

                // Changed
                aFilterTexts = Helper.resize(lFilterTexts, lFilterTexts.length - j);
                notifyDataSetChanged();
            }
            else
            {
                if (aFilterTexts != null)
                {
                    aFilterTexts = null;
                    notifyDataSetChanged();
                }
            }
        }
    }
}
