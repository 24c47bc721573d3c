/*
 * Shows a progress dialog that cannot be cancelled while the session handler adds a batch of
 * broadcasts to the planner or removes them from it, then finishes with a result code taken from
 * the outcome. createIntent stores the item IDs, the optional broadcasts as a parcelable list and
 * the remember type as its ordinal. onCreate reads the type to pick the add or remove message, and
 * onRefresh starts watchItemMass once, guarded by aRunning. Both listener callbacks clear the flag
 * and return a copy of the launch intent without the broadcasts and type, with
 * ModificationResult.ordinal() + 1 as result code.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.SubBroadcastNG;
import de.evlator.gong.model.session.SessionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RememberMassProgressActivity extends AbstractDialogActivity
implements SessionHandler.WatchItemListener
{
    private static final String EXTRA_ITEMS = "rememberProgressItems";

    private static final String EXTRA_ITEM_IDS = "rememberProgressItemIds";

    private static final String EXTRA_REMEMBER_TYPE = "rememberProgressRememberType";

    public static final String EXTRA_MESSAGE = "rememberProgressMessage";

    /**
     * Set while a mass operation is running so that another onRefresh call does not start a second
     * one; the listener callbacks reset it.
     */
    private boolean aRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setCancelable(false);

        setContentView(R.layout.popup_message);
        TextView tvMessage = (TextView) findViewById(R.id.popupdialog_message);

        // The type comes in as an ordinal and is mapped back through values(); remember() chooses
        // between the add and remove message.
        boolean remember = RememberType.values()[getIntent().getIntExtra(EXTRA_REMEMBER_TYPE, -1)]
                                                            .remember();

        tvMessage.setText(remember ? "Sendung/en wird/werden zum TV-Planer hinzugef\u00fcgt."
				                                   : "Sendung/en wird/werden vom TV-Planer entfernt.");
    }

	@Override
	protected void onRefresh()
	{
	    super.onRefresh();

		if (!aRunning) {
		    ArrayList<SubBroadcastNG> items = getIntent().getParcelableArrayListExtra(EXTRA_ITEMS);
			// The broadcasts extra is absent when createIntent got none, so null is passed in that
			// case; this activity is the listener.
			getSessionHandler().watchItemMass(getIntent().getLongArrayExtra(EXTRA_ITEM_IDS),
			                                  items == null ? null : items.toArray(new SubBroadcastNG[items.size()]),
			                                  RememberType.values()[getIntent().getIntExtra(EXTRA_REMEMBER_TYPE, -1)],
			                                  this);
			aRunning = true;
		}
	}

    @Override
    public void onWatchItemSuccess(String sessionId, ModificationResult modResult)
    {
        aRunning = false;

        Intent intent = new Intent(getIntent());
        intent.removeExtra(EXTRA_ITEMS);
        intent.removeExtra(EXTRA_REMEMBER_TYPE);
        // Adding 1 keeps every outcome away from 0, which Activity uses as RESULT_CANCELED; the
        // first ModificationResult constant gives 1. The item IDs extra is left in the returned
        // intent.
        setResult(modResult.ordinal() + 1, intent);
        finish();
    }

    @Override
    public void onWatchItemFailure(String errorMessage, ModificationResult modResult)
    {
        aRunning = false;

        Intent intent = new Intent(getIntent());
        // The error message is only added when one was given.
        if (errorMessage != null)
            intent.putExtra(EXTRA_MESSAGE, errorMessage);
        intent.removeExtra(EXTRA_ITEMS);
        intent.removeExtra(EXTRA_REMEMBER_TYPE);
        setResult(modResult.ordinal() + 1, intent);
        finish();
    }

    /**
     * rememberType must not be null, since its ordinal is stored. Broadcasts are copied into an
     * ArrayList because putParcelableArrayListExtra needs one, and the extra is left out when the
     * array is null or empty.
     */
    public static Intent createIntent(Context context, long items[], SubBroadcastNG[] broadcasts, RememberType rememberType)
    {
        Intent result = new Intent(context, RememberMassProgressActivity.class);
        result.setPackage(context.getPackageName());
        if (broadcasts != null && broadcasts.length > 0) {
            List<SubBroadcastNG> list = Arrays.asList(broadcasts);

            new ArrayList<SubBroadcastNG>(list);

            result.putParcelableArrayListExtra(EXTRA_ITEMS, new ArrayList<SubBroadcastNG>(Arrays.asList(broadcasts)));
        }
        return result.putExtra(EXTRA_ITEM_IDS, items)
                     .putExtra(EXTRA_REMEMBER_TYPE, rememberType.ordinal())
                     ;
    }
}
