/*
 * Shows an error message in a popup activity with a retry and a close button, and offers a static
 * starter that callers on any thread can use. startActivity moves to the main looper when needed
 * and passes the text as the "msg" extra, which onCreate reads back with a built-in fallback.
 * Retry only finishes the popup, while close and back also move the whole task to the background.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.util.Helper;
import de.evlator.util.Log;

public class ErrorActivity extends AnalyticsActivity
{

  @Override
  protected void onCreate(Bundle pSavedInstanceState)
  {
    super.onCreate(pSavedInstanceState);
    // Clearing this flag lets the popup window take input focus.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    if (Build.VERSION.SDK_INT >= 14)
    {
      final Window window = getWindow();
      if (window != null)
      {
        try
        {
          // The method is looked up by reflection, and any failure in lookup or invoke is
          // swallowed, so the window keeps its default outside-touch behaviour.
          window.getClass().getMethod("setCloseOnTouchOutside", boolean.class).invoke(window, false);
        }
        catch (final Throwable ignore)
        {
        }
      }
    }
    setContentView(R.layout.popup_error);

    final View aMessage = findViewById(R.id.popupdialog_message);
    // instanceof also guards against a missing view, since it is false for null.
    if (aMessage instanceof TextView)
      ((TextView) aMessage).setText(Helper.selectNotEmpty(getIntent().getCharSequenceExtra("msg"), "Es ist ein unbekannter Fehler aufgetreten."));

    View aRetry = findViewById(R.id.popupdialog_button_yes);
    if (aRetry != null)
      aRetry.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          onRetry(v);
        }
      });

    View aClose = findViewById(R.id.popupdialog_button_no);
    if (aClose != null)
      aClose.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          onClose(v);
        }
      });
  }

  @Override
  public void onBackPressed()
  {
    // The task goes to the background first, so back leaves the app rather than only revealing the
    // activity underneath.
    moveTaskToBack(true);
    super.onBackPressed();
  }

  public void onRetry(View pView)
  {
    // Finishing alone returns to the activity below the popup in the task.
    finish();
  }

  public void onClose(View pView)
  {
    moveTaskToBack(true);
    finish();
  }

  public static void startActivity(final Context context, final CharSequence msg)
  {
    // An application context gets only a warning and no popup; otherwise the thread check compares
    // against the passed context's main looper.
    if (context == context.getApplicationContext())
    {
      Log.w(ErrorActivity.class, "seen context as application context");
    }
    else if (context.getMainLooper().getThread() != Thread.currentThread())
    {
      // re-dispatch on the main thread
      new Handler(context.getMainLooper()).post(new Runnable()
      {
        @Override
        public void run()
        {
          // Runs again on the main thread, where the last branch builds and starts the intent.
          ErrorActivity.startActivity(context, msg);
        }
      });
    }
    else
    {
      final Intent aIntent = new Intent(context, ErrorActivity.class);
      aIntent.putExtra("msg", msg);
      context.startActivity(aIntent);
    }
  }

}
