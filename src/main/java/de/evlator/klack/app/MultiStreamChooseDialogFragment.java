/*
 * Shows a small centered dialog that lists several streams for one channel and opens the one the
 * user picks. newInstance packs the stream array and the channel id into the arguments, and
 * onCreate reads them back, preferring saved state. onViewCreated looks up the close icon, the
 * provider icon and the row container. onResume then builds one row per stream and sizes the
 * window. Tapping a row or the close icon goes through doClose, which notifies the listener before
 * dismissing. The static helpers find the dialog by TAG, so they only see it if it was shown under
 * that tag.
 */
package de.evlator.klack.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.evlator.gong.app.AbstractDialogFragment;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.StreamInfo;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.ScaleFitImageView;

import evlator.klack.phone.R;

public class MultiStreamChooseDialogFragment extends AbstractDialogFragment {
    @SuppressWarnings("WeakerAccess")
    public static final String TAG = "MultiStreamChooseDialogFragment";
    /**
     * Bundle keys used both for the arguments and for saved state; onCreate reads the same two
     * keys from whichever source it uses.
     */
    private static final String ARG_STREAMS = "a";
    private static final String ARG_CHANNEL_ID = "b";

    /**
     * Id of the channel whose streams are shown. It is looked up in Session to pick the provider
     * icon and again when a stream is opened, and stays zero until onCreate reads it.
     */
    private int aChannelId = 0;
    /**
     * Streams to list, one row each; null or empty makes onResume dismiss the dialog.
     */
    private StreamInfo[] aInfos;

    private ViewGroup aContainer;
    private View aViewBtnClose;
    private ScaleFitImageView aViewIcon;

    public MultiStreamChooseDialogFragment() {
    }

    /**
     * Use this instead of the empty constructor, which sets no arguments and so gives a dialog
     * that dismisses itself on resume. Both values go into the arguments bundle, so they are kept
     * when the system recreates the fragment.
     */
    public static MultiStreamChooseDialogFragment newInstance(final StreamInfo[] pStreams, final int pChannelId) {

        final MultiStreamChooseDialogFragment that = new MultiStreamChooseDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelableArray(ARG_STREAMS, pStreams);
        args.putInt(ARG_CHANNEL_ID, pChannelId);
        that.setArguments(args);
        return that;
    }

    //**********************************************************************************************
    // DialogFragment
    //**********************************************************************************************

    @Override
    public void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // The style has to be set here in onCreate, before onCreateDialog builds the dialog, or it
        // is not applied.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog_Blank_Pending);

        // StreamInfo is a Parcelable, so each bundle is given its class loader before the array is
        // read; without it the array may fail to unmarshal.
        final ClassLoader _cl = StreamInfo.class.getClassLoader();

        // Saved state holding the streams takes precedence over the arguments, which survive
        // recreation. With neither, aInfos stays null and onResume dismisses the dialog.
        if ((pSavedInstanceState != null) && pSavedInstanceState.containsKey(ARG_STREAMS)) {
            pSavedInstanceState.setClassLoader(_cl);
            aInfos = (StreamInfo[]) pSavedInstanceState.getParcelableArray(ARG_STREAMS);
            aChannelId = pSavedInstanceState.getInt(ARG_CHANNEL_ID);
        } else if (getArguments() != null) {
            final Bundle _args = getArguments();
            _args.setClassLoader(_cl);
            aInfos = (StreamInfo[]) _args.getParcelableArray(ARG_STREAMS);
            aChannelId = _args.getInt(ARG_CHANNEL_ID);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle pSavedInstanceState) {

        final Dialog dialog = super.onCreateDialog(pSavedInstanceState);

        // A back press or a touch outside the window also closes the dialog, besides the close
        // icon and the rows.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.dialog_multi_stream_choose, pContainer, false);
    }

    @Override
    public void onViewCreated(final View pView, final Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);

        View v;
        // The close icon is optional in the layout; without it, the dialog can still be closed by
        // back, an outside touch or a row tap.
        v = pView.findViewById(R.id.icon_close);
        if (v != null) {
            aViewBtnClose = v;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View pV) {
                    doClose();
                }
            });
        }
        aViewIcon = pView.findViewById(R.id.icon_stream_provider);
        // Any of these lookups may return null, and onResume checks each field before using it.
        aContainer = pView.findViewById(de.gong.base.R.id.container);
    }

    /**
     * Shared exit path for the close icon and the stream rows. It informs the listener from
     * getListener, if one is set, and then dismisses.
     */
    private void doClose() {

        if (getListener() != null) {
            getListener().onDismiss(MultiStreamChooseDialogFragment.this);
        }

        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        final View _view = getView();
        final Context _ctxt = getContext();
        if ((_view == null) || (_ctxt == null)) {
            // nothing to do without view or context
            return;
        }
        // Captured for the row listener below, because only an AbstractActivity can open a stream.
        final Context _activity = getActivity();

        // With no streams there is nothing to choose, so the dialog closes instead of showing an
        // empty list.
        if ((aInfos == null) || (aInfos.length == 0)) {
            // close!
            dismiss();
        } else {
            if (aViewIcon != null) {
                // update icon!
                final Drawable _icon;
                // The channel name picks the provider icon. It is lower-cased and checked against
                // four fixed substrings in order, and the first match wins. A missing channel, an
                // empty name or no match clears the icon.
                final Channel _channel = Session.getChannelById(aChannelId);
                final String _name = (_channel != null) ? _channel.getNameClean() : null;
                if (TextUtils.isEmpty(_name)) {
                    _icon = null;
                } else if (_name.toLowerCase().contains("netflix")) {
                    _icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_netflix_stream, null);
                } else if (_name.toLowerCase().contains("amazon")) {
                    _icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_amazon_stream, null);
                } else if (_name.toLowerCase().contains("maxdome")) {
                    _icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_maxdome_stream, null);
                } else if (_name.toLowerCase().contains("sky ticket")) {
                    _icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sky_ticket_stream, null);
                } else {
                    // no icon at all here
                    _icon = null;
                }

                if (aViewIcon.getDrawable() != _icon) {
                    // update!
                    aViewIcon.setImageDrawable(_icon);
                }
            }

            // Rows are rebuilt on every resume. Clearing the container first keeps a second resume
            // from adding every stream twice.
            if (aContainer != null) {
                // update views!
                aContainer.removeAllViewsInLayout();

                // One listener serves all rows and finds the stream through the ViewHolder that
                // update stored as the row's tag. The dialog closes afterwards whether or not a
                // stream could be opened.
                final View.OnClickListener _listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View pV) {
                        if (pV.getTag() instanceof ViewHolder) {
                            final ViewHolder _holder = (ViewHolder) pV.getTag();
                            if ((_holder.info != null) && (_activity instanceof AbstractActivity)) {
                                // OK!
                                ((AbstractActivity) _activity).openInExternalAppOrShowPlayStore(Session.getChannelById(aChannelId), _holder.info);
                            }
                        }

                        // close us...
                        doClose();
                    }
                };

                final LayoutInflater _inflater = LayoutInflater.from(getContext());
                // A divider goes before every row except the first. For three streams the
                // container ends up with row, divider, row, divider, row: five children.
                for (final StreamInfo _info : aInfos) {

                    if (aContainer.getChildCount() > 0) {
                        _inflater.inflate(R.layout.item_multi_stream_div, aContainer, true);
                    }
                    // Inflated with attachToRoot false, so the container's layout params apply but
                    // the row is only added after update has filled it.
                    final ViewHolder _holder = new ViewHolder(_inflater.inflate(R.layout.item_multi_stream_element, aContainer, false));
                    _holder.update(_info);
                    _holder.root.setOnClickListener(_listener);
                    aContainer.addView(_holder.root);
                }

            }

            // The window size is applied on every resume, after the rows are in place.
            fixME();
        }

    }

    /**
     * special view fix...
     */
    private void fixME() {

        // Makes the dialog window wrap its height, centers it, and sets its width to the smaller
        // of 270dp and the screen width minus 40dp on each side. At density 2 on a 1080 px wide
        // screen that is min(540, 1080 - 160 = 920) = 540 px; on a 600 px wide screen it is
        // min(540, 440) = 440 px.
        final View _view = getView();
        final Context _ctxt = getActivity();
        if ((_view == null) || (_ctxt == null)) {
            return;
        }

        final DisplayMetrics _metrics = getResources().getDisplayMetrics();

        final int _screenW = _metrics.widthPixels;
        final int _screenH = _metrics.heightPixels;
        final float _screenDensity = _metrics.density;

        final int _marginW = (int) (40f * 2f * _metrics.density);
        final int _widthBig = (int) (270f * _metrics.density);

        final Dialog _dialog = getDialog();
        if (_dialog == null) {
            return;
        }

        final Window _window = _dialog.getWindow();
        if (_window == null) {
            return;
        }

        // A missing view, activity, dialog, window or attribute set makes this a no-op for this
        // resume.
        final WindowManager.LayoutParams _lp = _window.getAttributes();
        if (_lp == null) {
            return;
        }
        // wrap content height
        _lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // apply width
        _lp.width = Math.min(_widthBig, _screenW - _marginW);
        _lp.gravity = Gravity.CENTER;
        _window.setAttributes(_lp);
    }


    /**
     * Holds one row's views and its stream. update stores the holder as the root's tag, which is
     * how the shared click listener gets the stream back.
     */
    private class ViewHolder {
        private View root;
        private TextView title;
        private TextView duration;
        private TextView language;
        private StreamInfo info;

        ViewHolder(final View pView) {
            root = pView;
            title = pView.findViewById(R.id.text_title);
            duration = pView.findViewById(R.id.text_duration);
            language = pView.findViewById(R.id.text_language);
        }

        void update(final StreamInfo pInfo) {
            root.setTag(this);
            info = pInfo;

            if (title != null) {
                title.setText(pInfo.getTitle());
            }

            if (duration != null) {
                // The duration is shown as a minute count only when it is positive; zero or less
                // hides the line so no empty label takes space.
                if (pInfo.getDuration() > 0) {
                    duration.setText("Laufzeit: " + pInfo.getDuration() + " Minuten");
                    duration.setVisibility(View.VISIBLE);
                } else {
                    duration.setText(null);
                    duration.setVisibility(View.GONE);
                }
            }

            if (language != null) {
                // The languages line is shown only for a non-empty string and is hidden otherwise.
                boolean _enabled = !TextUtils.isEmpty(pInfo.getLanguages());
                if (_enabled) {
                    language.setText("Sprachen: " + pInfo.getLanguages());
                    language.setVisibility(View.VISIBLE);
                } else {
                    language.setVisibility(View.GONE);
                    language.setText(null);
                }
            }
        }

    }

    //**********************************************************************************************
    // STATIC
    //**********************************************************************************************

    public static boolean hasInstance(final FragmentManager pManager) {

        // True while any fragment is registered under TAG, whatever its class.
        return ((pManager != null) && (pManager.findFragmentByTag(TAG) != null));
    }

    public static void closeInstance(final FragmentManager pManager) {

        if (pManager != null) {
            final Fragment _f = pManager.findFragmentByTag(TAG);
            // dismissAllowingStateLoss can close the dialog even after the activity has saved its
            // state, where dismiss would throw.
            if (_f instanceof MultiStreamChooseDialogFragment) {
                ((MultiStreamChooseDialogFragment) _f).dismissAllowingStateLoss();
            }
        }
    }


}
