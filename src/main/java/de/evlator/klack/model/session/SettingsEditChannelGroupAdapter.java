/*
 * Supplies the rows of an expandable list where the user edits channel groups: each group is a
 * parent row and its channels are child rows. An extra placeholder row comes after the real
 * groups, and a group with no channels shows a single "add channels" row. Group and child rows
 * switch between display and title-edit mode by toggling the visibility of buttons that the click
 * listeners find inside the row. Drag handles start drags with 64-bit ids that pack a group id and
 * a channel id. The drag framework then calls addItem, removeItem, sortItem, hasItem and
 * setMovingItem with those ids. After a delete or save, the row asks the enclosing
 * SettingsActivity to submit the channel changes.
 */
package de.evlator.klack.model.session;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.squareup.picasso.Transformation;

import de.gong.base.R;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.DragDataType;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.SettingsActivity;
import de.evlator.ui.BaseExpandableListAdapter;
import de.evlator.ui.ModifyAdapter;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.dialog.YesNoDialog;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

/**
 * Expandable-list adapter over the session's editable channel groups, also acting as a
 * ModifyAdapter so drag and drop can move, add and remove items by their packed ids.
 */
@SuppressWarnings("deprecation")
public class SettingsEditChannelGroupAdapter extends BaseExpandableListAdapter implements ModifyAdapter<Object>
{
    /**
     * Flag flipped by setMainChannelsVisibile; changing it triggers a refresh of all rows.
     */
    private boolean                   aMainChannelsVisible;

    /**
     * Combined id of the item currently being dragged, or -1 when nothing moves. The row builders
     * compare it with each row's id to dim the dragged row and fade the drag handles of the
     * others.
     */
    private long                      aMovingId                           = -1;

    /**
     * When true, child rows show their delete icon; toggleDelete and clearDelete change it and
     * refresh the list.
     */
    private boolean                   aShowChildDelete;

    /**
     * Session that owns the edit copies of the user channel groups; every group lookup, removal
     * and reorder goes through it.
     */
    private AbstractSession           aSession;

    /**
     * Attached to the "empty group" child row; it casts the row's context straight to
     * SettingsActivity, so that row must be inflated from the activity's context.
     */
    private OnClickListener           aOnClickAddChannelsListener         = new OnClickListener()
                                                                          {
                                                                              @Override
                                                                              public void onClick(View aView)
                                                                              {
                                                                                  ((SettingsActivity) aView.getContext()).onAddChannelsClicked(aView);
                                                                              }
                                                                          };

    /**
     * Removes one channel from its group when a child row's delete icon is tapped; the icon's tag
     * holds the packed list position set in getChildView.
     */
    private OnClickListener           aOnClickDeleteListener              = new OnClickListener()
                                                                          {
                                                                              @Override
                                                                              public void onClick(View aView)
                                                                              {
                                                                                  // The packed position is turned back into group and
                                                                                  // child positions, which are then mapped to the real
                                                                                  // group id and channel id.
                                                                                  long lPackedPosition = ((Long) aView.getTag()).longValue();
                                                                                  int lGroupPos = ExpandableListView.getPackedPositionGroup(lPackedPosition);
                                                                                  int lChildPos = ExpandableListView.getPackedPositionChild(lPackedPosition);

                                                                                  // Removal is keyed by ids, not positions, so the
                                                                                  // session finds the entry even if the list order
                                                                                  // shifts.
                                                                                  aSession.removeEditUserChannelGroupsChannel((int) getGroupId(lGroupPos), (int) getChildId(lGroupPos, lChildPos));

                                                                                  // Walks the ContextWrapper chain until it reaches
                                                                                  // the SettingsActivity, because the view's context
                                                                                  // may be a wrapper such as a themed context. The
                                                                                  // loop ends without notifying when a context is
                                                                                  // neither the activity nor a wrapper.
                                                                                  for (Context lCtx = aView.getContext(); lCtx != null;)
                                                                                  {
                                                                                      if (lCtx instanceof SettingsActivity)
                                                                                      {
                                                                                          ((SettingsActivity) lCtx).onChannelsSubmit();
                                                                                          break;
                                                                                      }
                                                                                      else if (lCtx instanceof ContextWrapper)
                                                                                      {
                                                                                          lCtx = ((ContextWrapper) lCtx).getBaseContext();
                                                                                      }
                                                                                      else
                                                                                      {
                                                                                          break;
                                                                                      }
                                                                                  }
                                                                              }
                                                                          };

    /**
     * Starts a drag of a single channel when a child row's drag handle is touched down; other
     * actions are ignored.
     */
    private OnTouchListener           aOnTouchDragListener                = new OnTouchListener()
                                                                          {
                                                                              @Override
                                                                              public boolean onTouch(View aView, MotionEvent aEvent)
                                                                              {
                                                                                  // Masking drops the pointer index bits, so a down
                                                                                  // event is recognised regardless of which pointer
                                                                                  // raised it.
                                                                                  switch (aEvent.getAction() & MotionEvent.ACTION_MASK)
                                                                                  {
                                                                                      case MotionEvent.ACTION_DOWN:
                                                                                      {
                                                                                          // Tag set by getChildView: the packed position of
                                                                                          // this child in the expandable list.
                                                                                          long lPackedPosition = ((Long) aView.getTag()).longValue();
                                                                                          View lView1 = (View) aView.getParent();

                                                                                          // Climbs from the handle to the first ancestor that
                                                                                          // carries a tag, which is the child row, because
                                                                                          // getChildView tags the row with its Channel.
                                                                                          while (lView1 != null && lView1.getTag() == null)
                                                                                              lView1 = (View) lView1.getParent();

                                                                                          if (lView1 != null)
                                                                                          {
                                                                                              // The row's parent is expected to carry the
                                                                                              // DragAdapter as its tag; without it no drag starts.
                                                                                              Object lTag = ((View) lView1.getParent()).getTag();
                                                                                              if (lTag instanceof DragAdapter)
                                                                                              {
                                                                                                  ViewGroup lVg = (ViewGroup) lView1;
                                                                                                  // When the drag adapter is present, the row's first
                                                                                                  // child becomes the view that is drawn as the drag
                                                                                                  // image.
                                                                                                  lView1 = lVg.getChildAt(0);
                                                                                              }

                                                                                              if (lTag instanceof DragAdapter)
                                                                                              {
                                                                                                  DragAdapter lDragAdapter = (DragAdapter) lTag;
                                                                                                  Object lDrag;
                                                                                                  int lGroupPos;
                                                                                                  int lChildPos;

                                                                                                  // Hides the delete icon of the dragged row so it
                                                                                                  // does not appear in the drag image.
                                                                                                  View lView2 = lView1.findViewById(R.id.item_delete);
                                                                                                  if (lView2 != null)
                                                                                                      lView2.setVisibility(View.INVISIBLE);

                                                                                                  lGroupPos = ExpandableListView.getPackedPositionGroup(lPackedPosition);
                                                                                                  lChildPos = ExpandableListView.getPackedPositionChild(lPackedPosition);

                                                                                                  lDrag = new ChannelGroupDragData(getGroupId(lGroupPos));

                                                                                                  // The drag payload is the combined child id: group
                                                                                                  // id in bits 32 to 62, channel id in the low 32
                                                                                                  // bits, top bit set. The offsets place the image so
                                                                                                  // the finger sits at the handle's horizontal centre
                                                                                                  // on the row's right edge, vertically centred. For
                                                                                                  // example, a 400 by 80 row with a 40 wide handle
                                                                                                  // gives offsets -380 and -40.
                                                                                                  lDragAdapter.startDrag(//
                                                                                                          new DragData(getCombinedChildId(getGroupId(lGroupPos), getChildId(lGroupPos, lChildPos))), //
                                                                                                          aView, aEvent, DragDrawableBuilder.build(lView1), //
                                                                                                          -lView1.getWidth() + aView.getWidth() / 2, //
                                                                                                          -lView1.getHeight() / 2);
                                                                                              }
                                                                                          }
                                                                                      }
                                                                                  }

                                                                                  // Returns false so the touch is not consumed and the
                                                                                  // rest of the touch handling still sees the event.
                                                                                  return false;
                                                                              }
                                                                          };

    /**
     * Starts a drag of a whole group when the group row's drag handle is touched down. It locates
     * the row the same way as the child handler.
     */
    private OnTouchListener           aOnTouchDragChannelGroupListener    = new OnTouchListener()
                                                                          {
                                                                              @Override
                                                                              public boolean onTouch(View aView, MotionEvent aEvent)
                                                                              {
                                                                                  switch (aEvent.getAction() & MotionEvent.ACTION_MASK)
                                                                                  {
                                                                                      case MotionEvent.ACTION_DOWN:
                                                                                      {
                                                                                          // Packed group position stored on the handle by
                                                                                          // getGroupView.
                                                                                          long lPackedPosition = ((Long) aView.getTag()).longValue();
                                                                                          View lView1 = (View) aView.getParent();

                                                                                          while (lView1 != null && lView1.getTag() == null)
                                                                                              lView1 = (View) lView1.getParent();

                                                                                          if (lView1 != null)
                                                                                          {
                                                                                              Object lTag = ((View) lView1.getParent()).getTag();
                                                                                              if (lTag instanceof DragAdapter)
                                                                                              {
                                                                                                  ViewGroup lVg = (ViewGroup) lView1;
                                                                                                  lView1 = lVg.getChildAt(0);
                                                                                              }

                                                                                              if (lTag instanceof DragAdapter)
                                                                                              {
                                                                                                  DragAdapter lDragAdapter = (DragAdapter) lTag;
                                                                                                  ChannelGroupDragData lDrag;
                                                                                                  int lGroupPos;

                                                                                                  lGroupPos = ExpandableListView.getPackedPositionGroup(lPackedPosition);
                                                                                                  // The payload is the combined group id: group id
                                                                                                  // shifted into the upper word with the low 32 bits
                                                                                                  // and top bit clear. For example, group 5 gives
                                                                                                  // 0x0000000500000000, which getGroupView recognises
                                                                                                  // when it dims the moving group.
                                                                                                  lDrag = new ChannelGroupDragData(getCombinedGroupId(getGroupId(lGroupPos)));

                                                                                                  // Same image offsets as the child drag, so the
                                                                                                  // finger stays on the handle of the group row.
                                                                                                  lDragAdapter.startDrag(//
                                                                                                          lDrag, //
                                                                                                          aView, aEvent, DragDrawableBuilder.build(lView1), //
                                                                                                          -lView1.getWidth() + aView.getWidth() / 2, //
                                                                                                          -lView1.getHeight() / 2);
                                                                                              }
                                                                                          }
                                                                                      }
                                                                                  }

                                                                                  return false;
                                                                              }
                                                                          };

    // Bei Group das Bearbeiten Icon
    private OnClickListener           aOnEditClickListener                = new OnClickListener()
                                                                          {

                                                                              // Switches the group row into title-edit mode: the
                                                                              // edit button and expand indicator are hidden, the
                                                                              // save and delete buttons are shown, and the title
                                                                              // text is replaced by the focused edit field.
                                                                              @Override
                                                                              public void onClick(View aView)
                                                                              {
                                                                                  // Finds the group row by climbing to the first
                                                                                  // tagged ancestor of the tapped button; nothing
                                                                                  // happens if none is found.
                                                                                  final View lView = getChannelGroupView(aView);

                                                                                  if (lView != null)
                                                                                  {
                                                                                      View lV;

                                                                                      lV = lView.findViewById(R.id.item_button_2);
                                                                                      if (lV != null)
                                                                                          lV.setVisibility(View.GONE);

                                                                                      lV = lView.findViewById(R.id.item_button_3);
                                                                                      if (lV != null)
                                                                                          lV.setVisibility(View.VISIBLE);

                                                                                      lV = lView.findViewById(R.id.item_indicator);
                                                                                      if (lV != null)
                                                                                          lV.setVisibility(View.GONE);

                                                                                      lV = lView.findViewById(R.id.item_button_1);
                                                                                      if (lV != null)
                                                                                          lV.setVisibility(View.VISIBLE);

                                                                                      // Unlike the buttons, the title and edit field are
                                                                                      // used without null checks, so the group layout must
                                                                                      // contain both ids.
                                                                                      lView.findViewById(R.id.item_title).setVisibility(View.GONE);

                                                                                      final EditText lTitleEdit = (EditText) lView.findViewById(R.id.item_title_edit);
                                                                                      lTitleEdit.setVisibility(View.VISIBLE);
                                                                                      lTitleEdit.requestFocus();
                                                                                      // Focus is requested before the keyboard is shown,
                                                                                      // so the keyboard opens for this field.
                                                                                      SoftInputUtil.showSoftKeyboard(lTitleEdit);

                                                                                      // Puts the cursor after the current name so typing
                                                                                      // appends to it.
                                                                                      lTitleEdit.setSelection(lTitleEdit.getText().length());
                                                                                  }
                                                                              }
                                                                          };

    // Bei Group das Löschen Icon
    private OnClickListener           aOnDeleteChannelGroupClickListener = new OnClickListener()
                                                                         {

                                                                                // Asks for confirmation before deleting a whole
                                                                                // group; the group comes from the row's tag, which
                                                                                // getGroupView sets to the bound EditChannelGroup.
                                                                                @Override
                                                                                public void onClick(View aView)
                                                                                {
                                                                                    final View lView = getChannelGroupView(aView);

                                                                                    if (lView != null)
                                                                                    {
                                                                                        final EditChannelGroup lCg = (EditChannelGroup) lView.getTag();
                                                                                        // Captured before the dialog opens because the yes
                                                                                        // callback runs later and needs the row's context to
                                                                                        // reach the activity.
                                                                                        final Context lCtx = lView.getContext();
                                                                                        // Closes the keyboard left open by edit mode before
                                                                                        // the dialog appears.
                                                                                        SoftInputUtil.hideSoftKeyboardRecursive(lView);

                                                                                        YesNoDialog lDlg;

                                                                                        lDlg = new YesNoDialog(aView.getContext(), evlator.klack.base.R.style.AppTheme_Dialog_Question)
                                                                                        {
                                                                                            @Override
                                                                                            public void onYesPressed()
                                                                                            {
                                                                                                // The row is reset to display mode and the activity
                                                                                                // notified only when the session reports that it
                                                                                                // removed the group. If removal fails, the row stays
                                                                                                // in edit mode.
                                                                                                if (aSession.removeEditUserChannelGroup(lCg.getId()))
                                                                                                {
                                                                                                    // Wieder zurück auf Anfang
                                                                                                    View lV;

                                                                                                    // Restores the display layout: title visible, edit
                                                                                                    // button and indicator shown, save and delete
                                                                                                    // buttons hidden. This mirrors the switch made by
                                                                                                    // the edit listener.
                                                                                                    lView.findViewById(R.id.item_title_edit).setVisibility(View.GONE);
                                                                                                    lView.findViewById(R.id.item_title).setVisibility(View.VISIBLE);

                                                                                                    lV = lView.findViewById(R.id.item_button_2);
                                                                                                    if (lV != null)
                                                                                                        lV.setVisibility(View.VISIBLE);

                                                                                                    lV = lView.findViewById(R.id.item_button_3);
                                                                                                    if (lV != null)
                                                                                                        lV.setVisibility(View.GONE);

                                                                                                    lV = lView.findViewById(R.id.item_indicator);
                                                                                                    if (lV != null)
                                                                                                        lV.setVisibility(View.VISIBLE);

                                                                                                    lV = lView.findViewById(R.id.item_button_1);
                                                                                                    if (lV != null)
                                                                                                        lV.setVisibility(View.GONE);

                                                                                                    ((SettingsActivity) lCtx).onChannelsSubmit();
                                                                                                }
                                                                                            }
                                                                                        };
                                                                                        // The dialog has no title, only the question, and it
                                                                                        // closes without deleting on back or on a touch
                                                                                        // outside it.
                                                                                        lDlg.setTitle(null);
                                                                                        lDlg.setMessage("Wirklich die Sendergruppe löschen?");
                                                                                        lDlg.setCancelable(true);
                                                                                        lDlg.setCanceledOnTouchOutside(true);
                                                                                        lDlg.show();
                                                                                    }
                                                                                }
                                                                            };

    /**
     * Lets the keyboard's Done action save the title exactly like the save button. getGroupView
     * sets the IME option to Done on each inflated edit field.
     */
    private TextView.OnEditorActionListener aOnEditorActionListener           = new TextView.OnEditorActionListener()
                                                                              {
                                                                                  @Override
                                                                                  public boolean onEditorAction(TextView aTextView, int aActionId, KeyEvent aKeyEvent)
                                                                                  {
                                                                                      if (aActionId == EditorInfo.IME_ACTION_DONE)
                                                                                      {
                                                                                          // The save listener climbs from the edit field's
                                                                                          // parent to the tagged row, so passing the text view
                                                                                          // works. The save field is declared further down,
                                                                                          // but instance fields are all initialised when the
                                                                                          // adapter is built, before any editor action can
                                                                                          // arrive.
                                                                                          aOnSaveClickListener.onClick(aTextView);
                                                                                          return true;
                                                                                      }
                                                                                      else
                                                                                      {
                                                                                          return false;
                                                                                      }
                                                                                  }
                                                                              };

    // Bei Group das Speichern Icon
    private OnClickListener           aOnSaveClickListener                = new OnClickListener()
                                                                          {
                                                                              // Saves the edited group title and leaves edit mode.
                                                                              @Override
                                                                              public void onClick(View aView)
                                                                              {
                                                                                  final View lView = getChannelGroupView(aView);

                                                                                  if (lView != null)
                                                                                  {
                                                                                      // Writes the name straight into the EditChannelGroup
                                                                                      // held as the row's tag; the session sees it because
                                                                                      // it owns that object.
                                                                                      EditChannelGroup lCg = (EditChannelGroup) lView.getTag();

                                                                                      final TextView lTitleEdit = (TextView) lView.findViewById(R.id.item_title_edit);
                                                                                      lCg.setName(lTitleEdit.getText().toString());
                                                                                      // Hides the keyboard before the edit field is
                                                                                      // hidden, while the field still holds focus.
                                                                                      SoftInputUtil.hideSoftKeyboard(lTitleEdit);
                                                                                      lTitleEdit.setVisibility(View.GONE);
                                                                                      View lV;

                                                                                      lView.findViewById(R.id.item_title).setVisibility(View.VISIBLE);

                                                                                      lV = lView.findViewById(R.id.item_button_2);
                                                                                      if (lV != null)
                                                                                          lV.setVisibility(View.VISIBLE);

                                                                                      lV = lView.findViewById(R.id.item_button_3);
                                                                                      if (lV != null)
                                                                                          lV.setVisibility(View.GONE);

                                                                                      lV = lView.findViewById(R.id.item_indicator);
                                                                                      if (lV != null)
                                                                                          lV.setVisibility(View.VISIBLE);

                                                                                      lV = lView.findViewById(R.id.item_button_1);
                                                                                      if (lV != null)
                                                                                          lV.setVisibility(View.GONE);

                                                                                      // Same ContextWrapper walk as in the child delete
                                                                                      // listener, to tell the activity that the groups
                                                                                      // changed.
                                                                                      for (Context lCtx = lView.getContext(); lCtx != null;)
                                                                                      {
                                                                                          if (lCtx instanceof SettingsActivity)
                                                                                          {
                                                                                              ((SettingsActivity) lCtx).onChannelsSubmit();
                                                                                              break;
                                                                                          }
                                                                                          else if (lCtx instanceof ContextWrapper)
                                                                                          {
                                                                                              lCtx = ((ContextWrapper) lCtx).getBaseContext();
                                                                                          }
                                                                                          else
                                                                                          {
                                                                                              break;
                                                                                          }
                                                                                      }
                                                                                  }
                                                                              }
                                                                          };

    /**
     * The base adapter observes the user channel groups observable; the edit groups observable is
     * added in startObserving.
     */
    public SettingsEditChannelGroupAdapter(AbstractSession aSession)
    {
        // Gets the base observable directly from the session, so aSession must not be null.
        super(aSession.aUserChannelGroupsObservable);
        this.aSession = aSession;
    }

    // Walks up from the clicked view to the nearest ancestor carrying a tag (the group row)
    private static View getChannelGroupView(View aView)
    {
        // Starts at the parent so the tapped button itself is skipped even if it has a tag.
        // Returns null when no ancestor carries a tag.
        View lView = (View) aView.getParent();

        while (lView != null && lView.getTag() == null)
            lView = (View) lView.getParent();

        return lView;
    }

    /**
     * Also listens to the edit groups observable with the same observer the base class provides,
     * so changes to the edit copies refresh the list.
     */
    @Override
    protected void startObserving()
    {
        super.startObserving();
        aSession.aEditUserChannelGroupsObservable.registerObserver(getSessionObserver());
    }

    @Override
    protected void stopObserving()
    {
        // Unregisters in reverse order of registration: the extra observable first, then the base
        // one.
        aSession.aEditUserChannelGroupsObservable.unregisterObserver(getSessionObserver());
        super.stopObserving();
    }

    /**
     * One row per edit group plus the placeholder row, capped at 9 rows. With 3 groups there are 4
     * rows; with 8 groups there are 9 rows and the placeholder is the last one. With 9 or more
     * groups there are 9 rows, all real groups, and no placeholder row.
     */
    @Override
    public int getGroupCount()
    {
        return Math.min(aSession.getEditUserChannelGroups().length + 1, 9);
    }

    /**
     * Negative positions give -1. The position equal to the group count is the placeholder and
     * gives its id; any other position gives the id of the group stored there.
     */
    @Override
    public long getGroupId(int aGroupPos)
    {
        if (aGroupPos < 0)
            return -1;

        // The group array is fetched on each call, so it reflects the session's current edit
        // groups.
        return (aSession.getEditUserChannelGroups().length == aGroupPos) ? EditChannelGroup.PLACEHOLDER.getId() : aSession.getEditUserChannelGroups()[aGroupPos].getId();
    }

    /**
     * Same position rules as getGroupId, but returns the group object, or null for a negative
     * position.
     */
    @Override
    public EditChannelGroup getGroup(int aGroupPos)
    {
        if (aGroupPos < 0)
            return null;

        return (aSession.getEditUserChannelGroups().length == aGroupPos) ? EditChannelGroup.PLACEHOLDER : aSession.getEditUserChannelGroups()[aGroupPos];
    }

    /**
     * Ids stay stable because they come from group and channel ids rather than positions, which
     * lets the list keep expansion state across reorders.
     */
    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * Type 0 is a channel row and type 1 is the "empty group" row; two types keep their recycled
     * views in separate pools.
     */
    @Override
    public int getChildTypeCount()
    {
        return 2;
    }

    /**
     * A group with no channels still reports one child, which becomes the type 1 "add channels"
     * row. The placeholder counts too, since getGroup returns it for the last position.
     */
    @Override
    public int getChildrenCount(int aGroupPos)
    {
        return Math.max(getGroup(aGroupPos).getChannels().length, 1);
    }

    /**
     * The empty row gets id -1; otherwise the child id is the channel id stored at that position
     * in the group's channel array.
     */
    @Override
    public long getChildId(int aGroupPos, int aChildPos)
    {
        if (getChildType(aGroupPos, aChildPos) == 1)
        {
            return -1;
        }
        else
        {
            EditChannelGroup lCg = getGroup(aGroupPos);
            return lCg.getChannels()[aChildPos];
        }
    }

    /**
     * Packs a child id: top bit set, group id's low 31 bits in bits 32 to 62, channel id in the
     * low 32 bits. For example, group 5 and channel 42 give 0x800000050000002A. The other methods
     * decode ids by testing that top bit.
     */
    @Override
    public long getCombinedChildId(long aGroupId, long aChildId)
    {
        return 0x8000000000000000L | ((aGroupId & Integer.MAX_VALUE) << 32) | (aChildId & 0xFFFFFFFFL);
    }

    /**
     * Packs a group id into bits 32 to 62 with the top bit and low word clear. For example, group
     * 5 gives 0x0000000500000000.
     */
    @Override
    public long getCombinedGroupId(long aGroupId)
    {
        return (aGroupId & Integer.MAX_VALUE) << 32;
    }

    /**
     * Looks the channel up by id through the session. For the empty row the id is -1, so only type
     * 0 rows should call this.
     */
    @Override
    public Channel getChild(int aGroupPos, int aChildPos)
    {
        return AbstractSession.getChannelById((int) getChildId(aGroupPos, aChildPos));
    }

    /**
     * Depends only on whether the group has channels; every child of an empty group is the single
     * empty row.
     */
    @Override
    public int getChildType(int aGroupPos, int aChildPos)
    {
        EditChannelGroup lCg = getGroup(aGroupPos);
        return lCg.getChannels().length == 0 ? 1 : 0;
    }

    /**
     * Children cannot be selected; their interaction goes through the delete icon, the drag handle
     * or the empty row's click listener.
     */
    @Override
    public boolean isChildSelectable(int aGroupPos, int aChildPos)
    {
        return false;
    }

    /**
     * Builds a group row and sets the visibility and alpha of its title, edit field, buttons, drag
     * handle and indicator for the current expansion, edit and drag state.
     */
    @Override
    public View getGroupView(int aGroupPos, boolean aIsExpanded, View aConvertView, ViewGroup aParent)
    {
        View lView;
        EditChannelGroup lCg = getGroup(aGroupPos);

        View lDelView;
        View lEditView;
        View lSaveView;
        EditText lTitleEdit;
        View lDragSource;

        // A recycled view is reused only when its id is the group layout's root id; otherwise a
        // fresh row is inflated. Listeners are attached only to fresh rows because recycled rows
        // already carry them.
        if (aConvertView != null && aConvertView.getId() == evlator.klack.phone.R.id.settings_editchannelgroup)
        {
            lView = aConvertView;
            lDelView = lView.findViewById(R.id.item_button_1);
            lEditView = lView.findViewById(R.id.item_button_2);
            lSaveView = lView.findViewById(R.id.item_button_3);
            lTitleEdit = (EditText) lView.findViewById(R.id.item_title_edit);
            lDragSource = lView.findViewById(R.id.item_dragsource);
        }
        else
        {
            // Inflated without a parent, so the layout root's own layout parameters are not
            // applied against the list.
            lView = View.inflate(aParent.getContext(), evlator.klack.phone.R.layout.settings_editchannelgroup, null);

            lDelView = lView.findViewById(R.id.item_button_1);
            if (lDelView != null)
                lDelView.setOnClickListener(aOnDeleteChannelGroupClickListener);

            lEditView = lView.findViewById(R.id.item_button_2);
            if (lEditView != null)
                lEditView.setOnClickListener(aOnEditClickListener);

            lSaveView = lView.findViewById(R.id.item_button_3);
            if (lSaveView != null)
                lSaveView.setOnClickListener(aOnSaveClickListener);

            lTitleEdit = (EditText) lView.findViewById(R.id.item_title_edit);
            if (lTitleEdit != null)
            {
                lTitleEdit.setOnEditorActionListener(aOnEditorActionListener);
                lTitleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

            lDragSource = lView.findViewById(R.id.item_dragsource);
            if (lDragSource != null)
                lDragSource.setOnTouchListener(aOnTouchDragChannelGroupListener);
        }

        // While a drag runs, the dragged group is dimmed to half opacity and every group's drag
        // handle fades to 0.2.
        if (aMovingId != -1)
        {
            // Matches a combined group id: low word zero, and bits 32 to 62 equal to this row's
            // group id. For example, moving id 0x0000000500000000 dims the row of group 5.
            if ((aMovingId & 0xFFFFFFFFL) == 0 && getGroupId(aGroupPos) == ((aMovingId >> 32) & 0x7FFFFFFFL))
            {
                lView.setAlpha(0.5f);
            }
            else
            {
                lView.setAlpha(1.0f);
            }

            // disabled ?
            if (lDragSource != null)
                lDragSource.setAlpha(0.2f);
        }
        else
        {
            if (lDragSource != null)
                // enabled ?
                lDragSource.setAlpha(1.0f);
        }

        // The placeholder is fully transparent during a drag and half transparent otherwise. Real
        // groups go back to full opacity when nothing is moving, undoing any dimming left on a
        // recycled view.
        if (lCg == EditChannelGroup.PLACEHOLDER)
        {
            if (aMovingId != -1)
                lView.setAlpha(0.0f);
            else
                lView.setAlpha(0.5f);
        }
        else if (aMovingId == -1)
            lView.setAlpha(1.0f);

        if (lTitleEdit != null)
        {
            // The edit field is reset to the stored name and hidden when the row is collapsed or
            // was bound to a different group. This comparison runs before the row's tag is
            // overwritten below, so an expanded row refreshed for the same group keeps its edit
            // mode and typed text.
            if (!aIsExpanded || lView.getTag() != lCg)
            {
                // A null clean name is shown as an empty string.
                lTitleEdit.setText(Helper.selectNotNull(lCg.getNameClean(), ""));
                lTitleEdit.setTag(lCg);
                lTitleEdit.setVisibility(View.GONE);
                lView.findViewById(R.id.item_title).setVisibility(View.VISIBLE);
            }
        }

        TextView lTitle = ((TextView) lView.findViewById(R.id.item_title));
        if (lTitle != null)
        {
            // The placeholder shows a fixed "add group" label; other rows show the group's clean
            // name, with null shown as empty.
            lTitle.setText(Helper.selectNotNull(lCg == EditChannelGroup.PLACEHOLDER ? "Sendergruppe hinzufügen" : lCg.getNameClean(), ""));
            // When expanded, the title's visibility is left as the edit state set it, so an open
            // edit field is not covered.
            if (!aIsExpanded)
                lTitle.setVisibility(View.VISIBLE);
        }

        if (lDragSource != null)
        {
            if (lCg == EditChannelGroup.PLACEHOLDER)
            {
                lDragSource.setVisibility(View.GONE);
            }
            else
            {
                // The handle stores the packed group position, which the group drag listener reads
                // on touch down.
                lDragSource.setTag(ExpandableListView.getPackedPositionForGroup(aGroupPos));

                // Groups can be dragged only while collapsed; the placeholder never has a handle.
                if (aIsExpanded)
                    lDragSource.setVisibility(View.GONE);
                else
                    lDragSource.setVisibility(View.VISIBLE);
            }
        }

        // Delete and save appear only while the row is expanded and its edit field is visible.
        if (lDelView != null)
            lDelView.setVisibility(aIsExpanded && lTitleEdit != null && lTitleEdit.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // Edit appears only while expanded, when an edit field exists and is not visible; the null
        // test in the middle never matters because the last condition requires a field.
        if (lEditView != null)
            lEditView.setVisibility(aIsExpanded && (lTitleEdit == null || lTitleEdit.getVisibility() != View.VISIBLE) && lTitleEdit != null ? View.VISIBLE : View.GONE);

        if (lSaveView != null)
            lSaveView.setVisibility(aIsExpanded && lTitleEdit != null && lTitleEdit.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        View lIndicator = lView.findViewById(R.id.item_indicator);
        if (lIndicator != null)
        {
            // The indicator hides only in edit mode on an expanded row, where the buttons take its
            // place. Its selected state follows expansion so it can show an open or closed arrow.
            lIndicator.setVisibility(!aIsExpanded || lTitleEdit == null || lTitleEdit.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            lIndicator.setSelected(aIsExpanded);
        }

        // The tag is set last, after the rebind comparison above; the listeners read it to get the
        // group.
        lView.setTag(lCg);
        return lView;
    }

    /**
     * Builds a child row: either the single empty row of a group with no channels, or a channel
     * row with title, image, drag handle and delete icon.
     */
    @Override
    public View getChildView(int aGroupPos, int aChildPos, boolean aIsLastChild, View aConvertView, ViewGroup aParent)
    {
        View lView;

        if (getChildType(aGroupPos, aChildPos) == 1)
        {
            // An empty row needs no per-position data, so a recycled one is returned unchanged.
            if (aConvertView != null && aConvertView.getId() == evlator.klack.phone.R.id.settings_editchannel_empty)
            {
                return aConvertView;
            }

            lView = View.inflate(aParent.getContext(), evlator.klack.phone.R.layout.settings_editchannel_empty, null);

            // Uses the first TextView in the empty layout and replaces the first '+' character in
            // its text with a smaller "add" icon.
            TextView lText = ViewUtil.findViewByClass(lView, TextView.class);
            if (lText != null)
            {
                CharSequence lCs = lText.getText();
                SpannableStringBuilder lSs;

                // Reuses the builder if the text already is one, so the span is added to the
                // existing text; otherwise the text is copied into a new builder.
                if (lCs instanceof SpannableStringBuilder)
                {
                    lSs = (SpannableStringBuilder) lCs;
                }
                else
                {
                    lSs = new SpannableStringBuilder(lCs);
                }

                int lPos = Helper.indexOf(lSs, '+');
                if (lPos >= 0)
                {
                    // The span covers exactly the '+' character, so the icon is drawn in its
                    // place.
                    lSs.setSpan(new ImageSpan(aParent.getContext(), R.drawable.settings_child_add), lPos, lPos + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    lText.setText(lSs);
                }
            }

            // Tapping the whole empty row opens the add-channels action of the activity.
            lView.setOnClickListener(aOnClickAddChannelsListener);
            return lView;
        }

        Channel lChannel = getChild(aGroupPos, aChildPos);

        View lDelView;
        View lDragSource;

        // A channel row is reused only if its root id matches the channel layout; the empty row's
        // layout never qualifies.
        if (aConvertView != null && aConvertView.getId() == evlator.klack.phone.R.id.settings_editchannel)
        {
            lView = aConvertView;
            lDragSource = lView.findViewById(R.id.item_dragsource);
            lDelView = lView.findViewById(R.id.item_delete);
        }
        else
        {
            lView = View.inflate(aParent.getContext(), evlator.klack.phone.R.layout.settings_editchannel, null);

            lDragSource = lView.findViewById(R.id.item_dragsource);
            if (lDragSource != null)
                lDragSource.setOnTouchListener(aOnTouchDragListener);

            lDelView = lView.findViewById(R.id.item_delete);
            if (lDelView != null)
                lDelView.setOnClickListener(aOnClickDeleteListener);

            ScaleFitImageView lImageView = (ScaleFitImageView) lView.findViewById(R.id.item_image);
            if (lImageView != null)
            {
                // When the image view leaves the window, its pending image target is revoked and
                // its tag cleared. A later bind then starts a fresh load instead of reusing a
                // revoked target.
                lImageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
                {
                    @Override
                    public void onViewAttachedToWindow(View v)
                    {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v)
                    {
                        final ImageTarget lTarget = (ImageTarget) v.getTag();

                        if (lTarget != null)
                        {
                            lTarget.revoke();
                            v.setTag(null);
                        }
                    }
                });
            }
        }

        // During a drag, the dragged channel row is dimmed, loses its delete icon and hides its
        // handle, while the space is kept. Other rows show faded handles and, if delete mode is
        // on, faded delete icons.
        if (aMovingId != -1)
        {
            // Matches the moving id's low 32 bits to this channel and bits 32 to 62 to this row's
            // group, so the same channel in another group is not dimmed. A group drag has a zero
            // low word, so it matches no channel id except 0.
            if (lChannel.getId() == (aMovingId & 0xFFFFFFFFL) && getGroupId(aGroupPos) == ((aMovingId >> 32) & 0x7FFFFFFFL))
            {
                lView.setAlpha(0.5f);

                if (lDelView != null)
                    lDelView.setVisibility(View.GONE);

                if (lDragSource != null)
                    lDragSource.setVisibility(View.INVISIBLE);
            }
            else
            {
                lView.setAlpha(1.0f);

                // disabled ?
                if (lDelView != null)
                {
                    if (aShowChildDelete)
                    {
                        lDelView.setVisibility(View.VISIBLE);
                        lDelView.setAlpha(0.2f);
                    }
                    else
                    {
                        lDelView.setVisibility(View.GONE);
                    }
                }

                if (lDragSource != null)
                {
                    lDragSource.setVisibility(View.VISIBLE);
                    lDragSource.setAlpha(0.2f);
                }
            }
        }
        else
        {
            // With no drag running, every control goes back to full opacity, undoing the fading on
            // recycled rows.
            lView.setAlpha(1.0f);

            // enabled ?
            if (lDelView != null)
            {
                if (aShowChildDelete)
                {
                    lDelView.setVisibility(View.VISIBLE);
                    lDelView.setAlpha(1.0f);
                }
                else
                {
                    lDelView.setVisibility(View.GONE);
                }
            }
            if (lDragSource != null)
            {
                lDragSource.setVisibility(View.VISIBLE);
                lDragSource.setAlpha(1.0f);
            }
        }

        ((TextView) lView.findViewById(R.id.item_title)).setText(Helper.selectNotNull(lChannel.getNameClean(), ""));

        // The image view's tag holds its current ImageTarget. A new load starts only when there is
        // none or its equals check with this channel id fails, so rebinding the same channel does
        // not reload.
        ScaleFitImageView lImageView = (ScaleFitImageView) lView.findViewById(R.id.item_image);
        if (lImageView != null)
        {
            ImageTarget lTarget = (ImageTarget) lImageView.getTag();
            if (lTarget == null || !lTarget.equals(null, lChannel.getId()))
            {
                // The old target is revoked before it is replaced, so a late bitmap for the
                // previous channel is not shown.
                if (lTarget != null)
                    lTarget.revoke();

                lTarget = new ImageTarget(lImageView, lChannel.getId());
                lImageView.setTag(lTarget);
                lTarget.trigger();
            }
        }

        // Both the handle and the delete icon store the packed child position; their listeners
        // decode it on touch or click.
        if (lDragSource != null)
            lDragSource.setTag(ExpandableListView.getPackedPositionForChild(aGroupPos, aChildPos));

        if (lDelView != null)
            lDelView.setTag(ExpandableListView.getPackedPositionForChild(aGroupPos, aChildPos));

        // The row's tag is the Channel, which lets the drag listener's ancestor search stop at
        // this row.
        lView.setTag(lChannel);
        return lView;
    }

    /**
     * Objects cannot be added; only packed ids are handled.
     */
    @Override
    public boolean addItem(Object aItem)
    {
        return false;
    }

    /**
     * Adds a channel to a group from a combined child id. For ids with the top bit set, the int
     * cast keeps only the low 32 bits, which is the channel id. Ids without the top bit return
     * false.
     */
    @Override
    public boolean addItem(long aId)
    {
        long lChildId = (0x8000000000000000L & aId) != 0L ? aId : -1L;
        // Arithmetic shift then mask takes bits 32 to 62. For 0x800000050000002A this gives group
        // 5.
        long lGroupId = (aId >> 32) & 0x7FFFFFFFL;

        if (lChildId != -1 && lGroupId != -1)
        {
            // Group lookup by id in the session's edit groups; an unknown group returns false.
            EditChannelGroup lGr = EditChannelGroup.findItem((int) lGroupId, aSession.getEditUserChannelGroups());

            if (lGr != null)
            {
                return lGr.addChannel((int) lChildId);
            }
        }

        return false;
    }

    /**
     * Objects cannot be removed; only packed ids are handled.
     */
    @Override
    public boolean removeItem(Object aItem)
    {
        return false;
    }

    /**
     * Removes a channel from a group given a combined child id. For example, 0x800000050000002A
     * gives channel 42 and group 5. Ids without the top bit return false.
     */
    @Override
    public boolean removeItem(long aId)
    {
        long lChildId = (0x8000000000000000L & aId) != 0L ? aId & 0xFFFFFFFFL : -1L;
        // Masks out the top bit before shifting, giving the same 31-bit group id as addItem.
        long lGroupId = (aId & 0x7FFFFFFF00000000L) >> 32;

        if (lChildId != -1 && lGroupId != -1)
        {
            EditChannelGroup lGr = EditChannelGroup.findItem((int) lGroupId, aSession.getEditUserChannelGroups());

            if (lGr != null)
            {
                return lGr.removeChannel((int) lChildId);
            }
        }

        return false;
    }

    /**
     * Sorting by object is not supported; only packed ids are handled.
     */
    @Override
    public boolean sortItem(Object aItem, long aDropTarget)
    {
        return false;
    }

    /**
     * Reorders by moving the dragged item to the drop target's packed list position. A child drop
     * reorders channels, and a group drop reorders groups.
     */
    @Override
    public boolean sortItem(long aDragSource, long aDropTarget)
    {
        // A source with the top bit set is a channel, and its low word is the channel id.
        // Otherwise the channel part is -1, which marks a group drag.
        long lChildId = (0x8000000000000000L & aDragSource) != 0L ? aDragSource & 0xFFFFFFFFL : -1L;
        long lGroupId = (aDragSource & 0x7FFFFFFF00000000L) >> 32;

        // The drop target is an ExpandableListView packed position, not a combined id; a group
        // position has child -1.
        int lChildPos = ExpandableListView.getPackedPositionChild(aDropTarget);
        int lGroupPos = ExpandableListView.getPackedPositionGroup(aDropTarget);

        // Entscheidet, ob es das Verschieben eines Kindes ist...
        if (lChildPos != -1 && lGroupPos != -1 && lChildId != -1)
        {
            // Verschiebe ein Kind in seiner Gruppe...

            EditChannelGroup lCg = getGroup(lGroupPos);
            // The channel moves to the target child position within the group at the drop
            // position, looked up by the dragged channel's id.
            return lCg.sortChannel((int) lChildId, lChildPos);
        }
        else if (lChildPos == -1 && lGroupPos != -1 && lGroupId != -1)
        {
            // Verschiebe diese Gruppe...

            EditChannelGroup lCg = getGroup(lGroupPos);

            // The placeholder row is not a real group, so dropping a group onto it changes
            // nothing.
            if (lCg == EditChannelGroup.PLACEHOLDER)
                return false;

            // The session moves the group with this id to the target position.
            return aSession.sortEditUserChannelGroup((int) lGroupId, lGroupPos);
        }

        return false;
    }

    /**
     * Returns the combined id last set by setMovingItem, or -1 when no drag runs.
     */
    @Override
    public long getMovingItemId()
    {
        return aMovingId;
    }

    /**
     * Answers whether a combined id refers to an existing item. Child ids test group membership of
     * the channel; group ids test that the group exists among the edit groups.
     */
    @Override
    public boolean hasItem(long aId)
    {
        long lChildId = (0x8000000000000000L & aId) != 0L ? aId & 0xFFFFFFFFL : -1L;
        // Same 31-bit group extraction as addItem.
        long lGroupId = (aId >> 32) & 0x7FFFFFFFL;

        if (lChildId != -1 && lGroupId != -1)
        {
            // The edit groups are searched through the ChannelGroup helpers, so the lookup works
            // on them as ChannelGroup objects.
            ChannelGroup lCg = ChannelGroup.findItem((int) lGroupId, aSession.getEditUserChannelGroups());

            if (lCg != null)
            {
                return lCg.hasChannel((int) lChildId);
            }
        }
        else if (lGroupId != -1)
        {
            // A non-negative position means the group exists.
            final int lGroupPos = ChannelGroup.findItemPosition((int) lGroupId, aSession.getEditUserChannelGroups());

            if (lGroupPos >= 0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when the moving id changes, so the caller refreshes rows only when needed.
     * Passing -1 ends the drag state.
     */
    @Override
    public boolean setMovingItem(long aId)
    {
        if (aMovingId != aId)
        {
            aMovingId = aId;
            return true;
        }

        return false;
    }

    /**
     * Refreshes only on an actual change.
     */
    public void setMainChannelsVisibile(boolean aVisible)
    {
        if (aVisible != aMainChannelsVisible)
        {
            aMainChannelsVisible = aVisible;
            notifyDataSetChanged();
        }
    }

    /**
     * True when any edit group contains the channel's id; with no groups, false.
     */
    public boolean hasChannel(Channel aChannel)
    {
        final int lChannelId = aChannel.getId();

        for (EditChannelGroup lCg : aSession.getEditUserChannelGroups())
        {
            if (lCg.hasChannel(lChannelId))
                return true;
        }

        return false;
    }

    /**
     * Each call flips delete mode and refreshes the list.
     */
    public void toggleDelete()
    {
        aShowChildDelete = !aShowChildDelete;
        notifyDataSetChanged();
    }

    /**
     * Turns delete mode off and refreshes only if it was on.
     */
    public void clearDelete()
    {
        if (aShowChildDelete)
        {
            aShowChildDelete = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Loads a channel image into one ScaleFitImageView. The view's tag marks the current owner, so
     * a row recycled for another channel ignores late results.
     */
    static class ImageTarget extends AbstractImageTarget
    {
        /**
         * One shared crop transformation is used by every target.
         */
        private final static Transformation sTransformation = new ChannelCropTransformation();

        private final ScaleFitImageView     imageView;

        protected ImageTarget(ScaleFitImageView imageView, int mChannelId)
        {
            // Passes the channel id and the shared transformation to the base loader.
            super(imageView.getContext(), null, null, mChannelId, 0, sTransformation);
            this.imageView = imageView;
        }

        @Override
        protected void onChannelBitmap(Bitmap aBitmap, boolean aFromMemoryCache)
        {
            // If the view now belongs to another target, this one stops and its bitmap is not
            // shown.
            if (imageView.getTag() != this)
            {
                revoke();
            }
            else
            {
                // Wraps the bitmap with the view's resources so its density matches the screen.
                imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), aBitmap));
            }
        }

        @Override
        protected void onRevokeBitmap()
        {
            // Clears the image only when this target still owns the view, so it never removes
            // another channel's image.
            if (imageView.getTag() != this)
                return;

            imageView.setImageDrawable(null);
        }
    }

    /**
     * Image span that draws its drawable at 70 percent of the intrinsic size and keeps the sized
     * drawable for later calls.
     */
    private static class ImageSpan extends android.text.style.ImageSpan
    {
        /**
         * Cached drawable; null until getDrawable first succeeds.
         */
        private Drawable aDrawable;

        public ImageSpan(Context mContext, int mResourceId)
        {
            super(mContext, mResourceId);
        }

        @Override
        public Drawable getDrawable()
        {
            Drawable lDrawable = aDrawable;

            if (lDrawable == null)
            {
                lDrawable = super.getDrawable();

                if (lDrawable != null)
                {
                    // Bounds are set once, when first loaded. For example, a 40 by 40 icon gets
                    // bounds of 28 by 28, and 25 by 25 rounds to 18 by 18 (17.5 rounds up).
                    lDrawable.setBounds(0, 0, Math.round(lDrawable.getIntrinsicWidth() * 0.7f), Math.round(lDrawable.getIntrinsicHeight() * 0.7f));
                }

                // Caching keeps later layout and draw passes from loading the resource again. A
                // null result is not cached, so the next call tries again.
                aDrawable = lDrawable;
            }

            return lDrawable;
        }

    }

    /**
     * Drag payload for a channel row, carrying one combined id. Type 1 is the channel id and type
     * 2 the full combined id.
     */
    public static class DragData implements de.evlator.ui.dnd.DragData, DragDataType
    {
        /**
         * The combined id built by getCombinedChildId, with the top bit set for channels.
         */
        private long aData;

        public DragData(long aData)
        {
            this.aData = aData;
        }

        @Override
        public boolean hasType(int type)
        {
            // Type 1 is always offered; type 2 only when the top bit marks a channel id.
            return type == 1 || (type == 2 && (aData & 0x8000000000000000L) != 0L);
        }

        @Override
        public Object getData(int type)
        {
            // Type 2 returns the full combined id, which the ModifyAdapter methods decode.
            if (type == 2)
            {
                return aData;
            }
            else if (type == 1)
            {
                // Type 1 returns the low 32 bits, the channel id. For 0x800000050000002A that is
                // 42. Without the top bit it returns -1, and any other type returns null.
                long lData = aData;
                if ((0x8000000000000000L & lData) != 0L)
                {
                    return lData & 0xFFFFFFFFL;
                }

                return -1L;
            }
            else
            {
                return null;
            }
        }

    }

    /**
     * Drag payload for a group row, offered only as type 3.
     */
    public static class ChannelGroupDragData implements de.evlator.ui.dnd.DragData
    {
        /**
         * The value passed in; the group drag listener passes a combined group id from
         * getCombinedGroupId.
         */
        private long aData;

        public ChannelGroupDragData(long aData)
        {
            this.aData = aData;
        }

        @Override
        public Object getData(int aType)
        {
            // Type 3 returns the stored value; any other type returns -1, not null.
            if (aType == 3)
                return aData;
            else
                return -1L;
        }

        @Override
        public boolean hasType(int aType)
        {
            // Only type 3 is offered, so drop targets accepting other types ignore group drags.
            return aType == 3;
        }

    }

}
